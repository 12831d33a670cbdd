package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Helper class for TimeoutCache that automatically adjusts TimeoutCache's
 * 4 timeout parameters, using TimeoutCache's checkLoopCallback facility,
 * to try to keep the cache size within a certain range. <p> Normally, you
 * would simply set timeouts according to which objects you must keep in
 * your cache, and possible set an absolute limit on the cache size. Using
 * a TimeoutCacheSizeLimiter, you can make your cache size range &q;float&q;
 * depending on how much pressure is on the system in cache misses. This is
 * useful for large caches where you want to keep as many objects as possible
 * in the cache, but at the expense of memory shortage impacting GC wihch
 * can have adverse effect.
 */
@PublicApi
public class TimeoutCacheSizeLimiter {
    protected TimeoutCache cache;
    protected int beginSizeLimit;
    protected int endSizeLimit;
    protected double sizeLimitDelta;

    // original timeout values from cache, these are scaled down when size increases
    // NOTE: an original value of 0 means that there will be no timeout for this type
    protected long origSoftAgeTimeout;
    protected long origHardAgeTimeout;
    protected long origSoftAccessTimeout;
    protected long origHardAccessTimeout;

    // various statistics, not likely of interest to clients
    protected double lastMultiplier;
    protected int lastSize;
    protected double avgSize;
    protected int lastNumAdd;
    protected int lastNumRemove;
    protected double avgGrowthRate;

    /**
     * @param cache Cache in which to maintain max number of elements.
     * @param beginSizeLimit Cache size at which TimeoutCache timeouts are unchanged.
     * @param endSizeLimit Cache size which indicates setting TimeoutCache timeout to zero.
     */
    public TimeoutCacheSizeLimiter(TimeoutCache cache, int beginSizeLimit, int endSizeLimit) {
        if (cache == null) {
            throw new IllegalArgumentException("null cache");
        }

        // end must exceed begin so that sizeLimitDelta is positive; timeoutMultiplier divides by
        // it.
        if (beginSizeLimit < 0 || endSizeLimit <= beginSizeLimit) {
            throw new IllegalArgumentException("bad size limit(s)");
        }

        this.cache = cache;
        this.beginSizeLimit = beginSizeLimit;
        this.endSizeLimit = endSizeLimit;

        sizeLimitDelta = endSizeLimit - beginSizeLimit;

        // save original timeout settings
        origSoftAgeTimeout = cache.getSoftAgeTimeout();
        // These originals are captured once. Every check overwrites all four cache timeouts from
        // them, replacing changes made elsewhere.
        origHardAgeTimeout = cache.getHardAgeTimeout();
        origSoftAccessTimeout = cache.getSoftAccessTimeout();
        origHardAccessTimeout = cache.getHardAccessTimeout();

        // set cache's max elements; with a hard timeout the limit covers all elements,
        // otherwise only the strong ones
        if (origHardAgeTimeout > 0 || origHardAccessTimeout > 0) {
            cache.setMaxNumberOfElements(endSizeLimit);
        } else {
            cache.setMaxNumberOfStrongElements(endSizeLimit);
        }

        // install callback, to get cache timeouts adjusted as size grows
        cache.setCheckLoopCallback(new TimeoutCache.CheckLoopCallback() {
                public void checkLoop(int numElements, int numSoftElements) {
                    doCheck(numElements, numSoftElements);
                }
            });

        lastMultiplier = 1;
        lastSize = 0;
        avgSize = 0.0;
        lastNumAdd = 0;
        lastNumRemove = 0;
        avgGrowthRate = 0.0;
    }

    // ungly decimal constants in this method, but we're not interested
    // in very exact calculations here anyway...
    protected void doCheck(int numElements, int numSoftElements) {
        // Only strong elements are counted toward the limits.
        int currentSize = numElements - numSoftElements;

        // calc exponential moving averages of current cache size and size growth
        avgSize = 0.95 * avgSize + 0.05 * currentSize;

        // avgSize starts at 0 and moves 5% per check, so 1000 elements on the first check give 50.
        int numAdd = cache.getNumberOfAdds();
        int numRemove = cache.getNumberOfRemoves();

        // counters that went down have wrapped around or been reset;
        // restart counting from zero
        if (numAdd < lastNumAdd || numRemove < lastNumRemove) {
            lastNumAdd = 0;
            lastNumRemove = 0;
        }

        // Net elements added since the previous check.
        int growthRate = (numAdd - lastNumAdd) - (numRemove - lastNumRemove);
        avgGrowthRate = 0.95 * avgGrowthRate + 0.05 * growthRate;

        lastSize = currentSize;
        lastNumAdd = numAdd;
        lastNumRemove = numRemove;
        
        // calculate new multiplier
        double multiplier = timeoutMultiplier(avgSize, avgGrowthRate);

        // set new timeouts into cache
        cache.setSoftAgeTimeout(timeout(origSoftAgeTimeout, multiplier));
        cache.setHardAgeTimeout(timeout(origHardAgeTimeout, multiplier));
        cache.setSoftAccessTimeout(timeout(origSoftAccessTimeout, multiplier));
        cache.setHardAccessTimeout(timeout(origHardAccessTimeout, multiplier));

        lastMultiplier = multiplier;
    }

    /**
     * Scales linearly from 1 at the begin limit to 0 at the end limit, with both limits lowered by
     * the expected growth. For example, with limits 10000 and 20000, growth 500 and avgSize 14500:
     * (19500 - 14500) / 10000 = 0.5.
     */
    protected double timeoutMultiplier(double avgSize, double avgGrowthRate) {
        // scale with expected add amount for next check period
        double beginLimit = beginSizeLimit - avgGrowthRate;
        double endLimit = endSizeLimit - avgGrowthRate;

        if (avgSize <= beginLimit) {
            return 1;
        }

        if (avgSize >= endLimit) {
            return 0;
        }

        return (endLimit - avgSize) / sizeLimitDelta;
    }

    /**
     * A non-positive original means no timeout and stays 0. A positive one never goes below 1 ms,
     * so a multiplier of 0 still keeps the timeout enabled.
     */
    protected long timeout(long origTimeout, double multiplier) {
        // NOTE: zero timeout values must not be modified 
        if (origTimeout <= 0) {
            return 0;
        }

        long result = (long)(multiplier * origTimeout);

        // avoid rounding down to zero timeout, 1 ms is low enough for us here :-)
        if (result > 0) {
            return result;
        } else {
            return 1;
        }
    }

    /**
     * Gets last timeout multiplier applied. Useful for debugging/statistics
     * purposes.
     */
    public double getLastTimeoutMultiplier() {
        return lastMultiplier;
    }


    // === SIMPLE SMOKE TEST === //

    // locally shared variables used in smoke tests
    static volatile int numWeakened = 0;
    static volatile int numResurrected = 0;
    static volatile int numRemovedHard = 0;

    /**
     * Any argument switches to a hard access timeout, so the limiter caps all elements instead of
     * only strong ones.
     */
    public static void main(String[] args) {
        TimeoutCache cache = new TimeoutCache();

        if (args.length == 0) {
            cache.setSoftAccessTimeout(30 * 1000);
        } else {
            cache.setHardAccessTimeout(30 * 1000);
        }

        cache.setCheckInterval(500);
        
        // The timeouts are set before this point because the limiter captures them in its
        // constructor.
        TimeoutCacheSizeLimiter sizeLimiter = new TimeoutCacheSizeLimiter(
            cache, 10000, 20000);

        // install a state change callback to count element transitions
        cache.setStateChangeCallbacks(new TimeoutCache.StateChangeCallbacks() {
            public void weakenedElement(Object val) {
                numWeakened++;
            }
            public void resurrectedElement(Object val) {                
                numResurrected++;
            }
            public void removedElement(Object val) {
                numRemovedHard++;
            }
        });

        int id = 0;
        int maxObjs;

        // warm up cache and write something any there's no complete silence
        System.out.print("Preloading");
        System.out.flush();
        // Preloads 95 * 100 = 9500 objects, just under the begin limit of 10000.
        for (int i = 0; i < 95; i++) {
            for (int j = 0; j < 100; j++) {
                Object o = new Integer(id++);
                cache.put(o, new Object[256]);
            }

            if (i % 2 == 0) {
                System.out.print('.');
                System.out.flush();
            }

            sleep(500);
        }
        System.out.println("done");

        // gradually increase the load
        for (maxObjs = 2400; maxObjs < 50000; maxObjs += 800) {
            System.out.println("=============" + maxObjs/4 + "=============");

            // test for 60 rounds
            for (int l = 0; l < 60; l++) {
                // calc number of objects to add, weighting current load heavily
                double rand = Math.random();
                // Cubing the random number skews batches toward small sizes. The mean is maxObjs /
                // 4, which is the value printed per load level.
                int objs = (int)(maxObjs * rand * rand * rand);

                for (int i = 0; i < objs; i ++) {
                    Object o = new Integer(id++);
                    cache.put(o, new Object[256]);
                }

                int size = cache.size();
                int softSize = cache.softSize();

                System.out.print("" + objs + " strong/soft=" + (size - softSize) + '/'
		    + softSize + ", mult=" + sizeLimiter.getLastTimeoutMultiplier());
                System.out.println(", avgs=" + (int)sizeLimiter.avgSize +
                    " +" + (int)sizeLimiter.avgGrowthRate);

                sleep(500);
            }
        }
    }
    

    protected static void sleep(long millis) {
        // Interruption is ignored, so a sleep may end early.
        try { Thread.sleep(millis); } catch (InterruptedException e) {}
    }
}
