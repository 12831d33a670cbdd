package com.dorvavia.util.impl;

import java.util.Random;

/**
   Implements a calendar queue.
   Adapts the size of the calendar array (actually of the deques used to hold
   the priority queue elements) by doubling/halving the calendar array size
   based on the number of elements in the queue.
   Recomputes the width of each bucket (time slice) at each resize
   based on the priority separation of a sample of queued elements.
*/

public class CalendarQueue {

    /**
       Controls resizing of calendar.
       The calendar will be resized when the number of elements becomes
       RESIZE_CONSTANT times the number of buckets in the array, or
       when it drops below 1/RESIZE_CONSTANT times the number of
       buckets in the array.
     */

    protected int RESIZE_CONSTANT = 2;

    protected BucketArray buckets;
    protected int minNumElements;
    protected int maxNumElements;

    public CalendarQueue(){
        buckets = new BucketArray(1, 1);
        setMinMaxNumElements();
    }

    /**
     * Resizing runs before the new element is added, so the count checked excludes it, and the
     * element goes straight into the resized array.
     */
    public void enqueue(QueueElement element) {
        resizeIfNecessary();
        buckets.enqueue(element);
    }

    public QueueElement dequeue() {
        // The element is removed before any resize, so it is never copied into a new array.
        QueueElement result = buckets.dequeue();
        resizeIfNecessary();
        return result;
    }

    /**
     * With RESIZE_CONSTANT 2 and 8 buckets, the array grows at 16 elements and shrinks below 4.
     * With one bucket the minimum is 0, so it never shrinks.
     */
    protected void setMinMaxNumElements() {
        maxNumElements = buckets.numBuckets * RESIZE_CONSTANT;
        minNumElements = buckets.numBuckets / RESIZE_CONSTANT;
    }

    protected void resizeIfNecessary() {
        // check if we need to resize
        int newNumBuckets = -1;
        if(buckets.numElements >= maxNumElements) {
            newNumBuckets = buckets.numBuckets * 2;
        } else if(buckets.numElements < minNumElements) {
            // Integer halving of one bucket gives 0, so the size is floored at one bucket.
            newNumBuckets = buckets.numBuckets / 2;
            if(newNumBuckets < 1) {
                newNumBuckets = 1;
            }
        }
        if(newNumBuckets < 0) {
            return;
        }
        // resize
        long newBucketWidth = newBucketWidth();
        BucketArray newBuckets = new BucketArray(newNumBuckets, newBucketWidth);
        // Draining by dequeue yields elements in ascending priority, and it empties the old array.
        for(QueueElement element = buckets.dequeue(); element != null;
            element = buckets.dequeue()) {
            newBuckets.enqueue(element);
        }

        buckets = newBuckets;
        setMinMaxNumElements();
    }

    /**
       Calculates a new bucketWidth based on a sample of priorities in
       the queue.
     */
    protected long newBucketWidth() {
        // determine sample size
        // (5 plus 10% of elements, at most 25)

        if(buckets.numElements < 2) {
            // defensive programming: queue has less than two elements
            return 1;
        }

        // Examples: 3 elements give 3 samples, 6 give 5, 40 give 9, and 300 give 35, which is
        // capped to 25. At least 2 samples are guaranteed by the early return.
        int numSamples;
        if(buckets.numElements <= 5) {
            numSamples = buckets.numElements;
        } else {
            numSamples = 5 + buckets.numElements / 10;
        }
        if(numSamples > buckets.numElements) {
            numSamples = buckets.numElements;
        } else if(numSamples > 25) {
            numSamples = 25;
        }

        // take samples off the queue and put them back

        QueueElement samples[] = new QueueElement[numSamples];
        // Dequeue returns the lowest priorities in ascending order, so every separation below is
        // non-negative. Re-enqueueing restores the queue's contents.
        for(int i = 0; i < numSamples; i++) {
            samples[i] = buckets.dequeue();
        }
        for(int i = 0; i < numSamples; i++) {
            buckets.enqueue(samples[i]);
        }
        
        // find the mean priority separation between samples

        {
            long separationSum = 0;
            long previousPrio = samples[0].getPriority();
            for(int i = 1; i < numSamples; i++) {
                long prio = samples[i].getPriority();
                separationSum += (prio - previousPrio);
                previousPrio = prio;
            }
            // numSamples is at least 2 here, so the divisor is never zero. Example: priorities 0,
            // 10, 20, 100 give a sum of 100 and a mean of 33.
            long meanSeparation = separationSum / (numSamples - 1);

            // find the mean priority separation which is less than 2x
            // the first mean priority separation 
            // (ie exclude big gaps in mean calculation)

            long maxSeparation = 2 * meanSeparation + 1;

            // Continuing the example, maxSeparation is 67. That excludes the gap of 80, leaving a
            // mean of 10 and a width of 30.
            separationSum = 0;
            int numCounted = 0;
            previousPrio = samples[0].getPriority();
            for(int i = 1; i < numSamples; i++) {
                long prio = samples[i].getPriority();
                long separation = (prio - previousPrio);
                if(separation <= maxSeparation) {
                    separationSum += separation;
                    numCounted++;
                }
                previousPrio = prio;
            }
            if(numCounted > 0) {
                meanSeparation = separationSum / numCounted;
            }

            // compute bucket width

            long width = 3 * meanSeparation;
            // Zero occurs when all samples share one priority, or when the mean rounds down to 0.
            if(width < 1) {
                // defensive programming: if two elements have
                // the same priority, we could end up with zero
                return 1;
            }
            return width;
        }
    }

    /**
       Fills the role of the calendar table.
     */
    protected class BucketArray {
        /**
         * A priority p lives in bucket (p / bucketWidth) % numBuckets. currentBucketTop is the
         * exclusive upper bound of priorities the current bucket may yield in the current pass.
         */
        int numBuckets;
        long bucketWidth;
        LinkedListQueue[] buckets;
        int numElements;
        int currentBucketNum;
        long currentBucketTop;

        BucketArray(int numBuckets, long bucketWidth) {
            this.numBuckets = numBuckets;
            this.bucketWidth = bucketWidth;
            this.buckets = new LinkedListQueue[numBuckets];
            this.numElements = 0;
            this.currentBucketNum = 0;
            // Bucket 0 initially covers [0, bucketWidth).
            this.currentBucketTop = bucketWidth;
        }

        void enqueue(QueueElement element) {
            long prio = element.getPriority();
            // Example: with width 30 and 4 buckets, priority 100 goes to virtual bucket 3, which
            // is bucket 3. Priority 130 goes to virtual bucket 4, which wraps to bucket 0.
            long virtualBucketNum = prio / bucketWidth;
            int bucketNum = (int)(virtualBucketNum % numBuckets);
            LinkedListQueue bucket = buckets[bucketNum];
            if(bucket == null) {
                buckets[bucketNum] = bucket = new LinkedListQueue();
            }
            bucket.enqueue(element);
            if(prio < currentBucketTop - bucketWidth) {
                currentBucketNum = bucketNum;
                currentBucketTop = virtualBucketNum * bucketWidth;
            }
            numElements++;
        }

        QueueElement dequeue() {
            if(numElements == 0) {
                return null;
            }
            // A full lap of numBuckets steps without a match jumps directly to the minimum bucket.
            // Only one such jump is allowed per call.
            int count = 0; // counts empty buckets
            int loops = 0; // counts times we're forced to restart
            // (for defensive programming)
            while(true) {
                LinkedListQueue currentBucket = buckets[currentBucketNum];
                if(currentBucket != null) {
                    QueueElement minElement = currentBucket.getFirst();
                    if(minElement != null) {
                        long minPrio = minElement.getPriority();
                        // Priorities at or above currentBucketTop belong to a later lap, so they
                        // stay in place.
                        if(minPrio < currentBucketTop) {
                            // found element to dequeue
                            numElements--;
                            // Buckets are kept sorted, so the head is the bucket's minimum.
                            currentBucket.dequeue();
                            return minElement;
                        }
                    }
                }
                // current bucket empty or element not in calendar year
                currentBucketNum++;
                if(currentBucketNum >= numBuckets) {
                    currentBucketNum = 0;
                }
                currentBucketTop += bucketWidth;
                count++;
                if(count >= numBuckets) {
                    loops++;
                    if(loops > 1) {
                        // defensive programming (bug in code above)
                        throw new RuntimeException("CalendarQueue BUG");
                    }
                    count = 0;
                    gotoMinBucket();
                }
            }
        }

        /**
         * Linear scan of every bucket head. dequeue calls this only while numElements > 0, so some
         * head is always found.
         */
        protected void gotoMinBucket() {
            long minPrio = Long.MAX_VALUE;
            int minPrioBucketNum = 0;
            for(int bucketNum = 0; bucketNum < numBuckets; bucketNum++) {
                LinkedListQueue bucket = buckets[bucketNum];
                if(bucket != null) {
                    QueueElement minElement = bucket.getFirst();
                    if(minElement != null) {
                        long prio = minElement.getPriority();
                        if(prio < minPrio) {
                            minPrio = prio;
                            minPrioBucketNum = bucketNum;
                        }
                    }
                }
            }
            currentBucketNum = minPrioBucketNum;
            // Example: with minPrio 100 and width 30, the top becomes 120, the end of the slice
            // holding 100.
            currentBucketTop = ((minPrio/bucketWidth) * bucketWidth) + bucketWidth;
        }
    }

    /**
       Random priority deltas for test(); randType selects the distribution.
     */
    public static long rand(Random random, int randType) {
        // All cases return non-negative deltas, so the cumulative priorities in test() never
        // decrease.
        switch (randType) {
        case 3: // uniform dist'n over [900000, 1100000)
            return 900000 + random.nextInt(200000);
        case 4: // uniform dist'n, values below 100000 shifted up by 9523800
            // The result lies in [100000, 952380) or in [9523800, 9623800).
            int rand = random.nextInt(952380);
            if(rand < 100000) {
                rand += 9523800;
            }
            return rand;
        case 5:
            // The result lies in [0, 1500000), weighted toward the high end by the square root.
            return (long)(1.5e6*Math.pow(random.nextDouble(),0.5));
        case 1: // exponential distribution
            // A nextDouble() of 0 makes d infinite, which the clamp below turns into
            // Long.MAX_VALUE.
            double d = 1e6 * -Math.log(random.nextDouble());
            if(d > Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            } else {
                return (long)d;
            }
        default: // uniform dist'n over 2000000
            return random.nextInt(2000000);
        }
    }

    /**
     * Phase one grows the queue to maxNumEvents, printing timings at each power of two. Phase two
     * drains it. Because enqueued priorities only increase, dequeued priorities must never
     * decrease.
     */
    public static void test(int randType, int maxNumEvents,
                            double enqueueProbability, boolean verbose) {
        CalendarQueue cq = new CalendarQueue();
        Random random = new Random();
        int numEvents = 0;
        int numEnq = 0;
        int numDeq = 0;
        int nextGroup = 1; // will be next power of 2 >= numEvents
        // or next power of 2 <= numEvents (for deq)
        long base = 0;
        long lastDeqPrio = -1;
        long startTime = System.currentTimeMillis();
        while(numEvents <= maxNumEvents) {
            if(numEvents >= nextGroup){
                double time = System.currentTimeMillis() - startTime;
                System.out.println("" + numEvents + "    " + numEnq + " "
                                   + numDeq + " " + (long)time);
                System.out.println("" + time/numEnq + " " + time/numDeq);
                nextGroup <<= 1;
                numEnq = 0;
                numDeq = 0;
                startTime = System.currentTimeMillis();
            }
            // An empty queue forces an enqueue, so the dequeue branch always has an element.
            if(numEvents == 0 || random.nextDouble() < enqueueProbability) {
                long r = rand(random, randType);
                if (verbose) {
                    System.out.println("" + r);
                }
                base += r;
                cq.enqueue(new QueueElement(base, null));
                numEnq++;
                numEvents++;
            } else {
                long prio = cq.dequeue().getPriority();
                if(prio < lastDeqPrio) {
                    // bug in code
                    throw new RuntimeException("BUG");
                }
                if(verbose) {
                    System.out.println("              " + (prio - lastDeqPrio));
                }
                lastDeqPrio = prio;
                numDeq++;
                numEvents--;
            }
        }

        // After phase one with 65536 events, nextGroup is 131072, and shifting by 2 gives a first
        // drain report at 32768.
        if(nextGroup < 4) {
            nextGroup = 1;
        } else {
            nextGroup >>= 2;
        }
        while(numEvents > 0) {
            if(numEvents <= nextGroup){
                double time = System.currentTimeMillis() - startTime;
                System.out.println("" + numEvents + "    " + numEnq + " "
                                   + numDeq + " " + (long)time);
                System.out.println("" + time/numEnq + " " + time/numDeq);
                nextGroup >>= 1;
                numEnq = 0;
                numDeq = 0;
                startTime = System.currentTimeMillis();
            }
            // At maxNumEvents a dequeue is forced, so the queue never grows further. Here
            // enqueueProbability acts as the dequeue probability.
            if(numEvents >= maxNumEvents ||
               random.nextDouble() <= enqueueProbability) {
                long prio = cq.dequeue().getPriority();
                if(prio < lastDeqPrio) {
                    // bug in code
                    throw new RuntimeException("BUG");
                }
                if(verbose) {
                    System.out.println("              " + (prio - lastDeqPrio));
                }
                lastDeqPrio = prio;
                numDeq++;
                numEvents--;
            } else {
                long r = rand(random, randType);
                if (verbose) {
                    System.out.println("" + r);
                }
                base += r;
                cq.enqueue(new QueueElement(base, null));
                numEnq++;
                numEvents++;
            }
        }
    }

    /**
     * The arguments are randType, maxNumEvents and enqueueProbability. Any fourth argument turns
     * on verbose output for the first run only.
     */
    public static void main(String args[]) {
        int randType = 1;
        int maxNumEvents = 65536;
        double enqueueProbability = .75;
        boolean verbose = false;

        if(args.length > 0) {
            try {
                randType = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                System.err.println("bad randType: " + args[0]);
                return;
            }
        }
        if(args.length > 1) {
            try {
                maxNumEvents = Integer.parseInt(args[1]);
            } catch (NumberFormatException e) {
                System.err.println("bad maxNumEvents: " + args[1]);
                return;
            }
        }
        if(args.length > 2) {
            try {
                enqueueProbability = Double.parseDouble(args[2]);
            } catch (NumberFormatException e) {
                System.err.println("bad enqueueProbability: " + args[2]);
                return;
            }
        }
        if(args.length > 3) {
            verbose = true;
        }
        test(randType, maxNumEvents, enqueueProbability, verbose);
        System.out.println("\n\n\n\n");
        // repeat test, to avoid start-up inefficiencies and load
        test(randType, maxNumEvents, enqueueProbability, false);
    }
}
