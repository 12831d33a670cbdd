/*
 * Keeps QueueElements in a LinkedList sorted by ascending priority, so the head is always the
 * minimum. enqueue finds its slot by scanning backward from the tail; dequeue and getFirst read
 * the head and return null when the list is empty.
 */
package com.dorvavia.util.impl;

import java.util.LinkedList;
import java.util.ListIterator;

/**
   Set of elements organized in order of priority (low to high).
   Enqueueing takes linear time, dequeueing takes constant time.
*/

public class LinkedListQueue {

    protected LinkedList queue = new LinkedList();

    public void enqueue(QueueElement element) {
        if (element == null) {
            throw new IllegalArgumentException("null element");
        }
        long priority = element.getPriority();
        int size = queue.size();
        if(size == 0) {
            queue.add(element);
        } else {
            // The iterator starts past the last element. The loop steps back over every element
            // whose priority is higher than the new one. Example: with [1,3,5], inserting 3 passes
            // 5, stops on the existing 3 and puts the new element after it, giving [1,3,3,5].
            // Equal priorities therefore come out in arrival order.
            ListIterator Iter = queue.listIterator(size);
            QueueElement queueElement;
            for(queueElement = (QueueElement) Iter.previous();
                queueElement.getPriority() > priority;
                queueElement = (QueueElement) Iter.previous()) {
                // The scan has reached the head and every element was higher, so the new element
                // is added at position 0.
                if(! Iter.hasPrevious()) {
                    Iter.add(element);
                    return;
                }
            }
            // previous() left the cursor before the element that stopped the loop; next() steps
            // past it so the insert lands after it.
            if(Iter.hasNext()) {
                Iter.next();
            }
            Iter.add(element);
        }
    }

    public QueueElement dequeue() {
        if(queue.size() > 0) {
            return (QueueElement) queue.removeFirst();
        } else {
            return null;
        }
    }

    public QueueElement getFirst() {
        if(queue.size() > 0) {
            return (QueueElement) queue.getFirst();
        } else {
            return null;
        }
    }

    public int size() {
        return queue.size();
    }

    public void clear() {
        queue.clear();
    }

    public static void main(String args[]) {
        LinkedListQueue llq = new LinkedListQueue();
        for(int i = 0; i < args.length; i++) {
            llq.enqueue(new QueueElement(Long.parseLong(args[i]), null));
        }
        for(QueueElement el = llq.dequeue(); el != null;
            el = llq.dequeue()){
            System.out.print("" + el.getPriority() + ' ');
        }
        System.out.println();
    }
}
