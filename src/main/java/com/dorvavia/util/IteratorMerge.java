package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Vector;

/**
 * Merge iterators together into single iterator
 */
@PublicApi
public class IteratorMerge implements Iterator {

    public IteratorMerge() {
        iterators = new Vector<Iterator>();
        currentIterator = null;
    }

    /**
     * Null iterators are ignored. Iterators added after iteration has begun are still used, in
     * order.
     */
    public void addIterator(Iterator iterator) {
        if (iterator != null)
            iterators.addElement(iterator);
    }
    
    public boolean hasNext() {
        // Are we at the end of the current iterator?
        // Are there more iterators?
        while (currentIterator == null || !currentIterator.hasNext()) {
            if (iterators.size() == 0)
                return false;
            // Taking from index 0 keeps the order in which iterators were added.
            currentIterator = iterators.remove(0);
            // We might get an empty iterator from the vector;
            if (!currentIterator.hasNext())
                currentIterator = null;
        }
        
        return true;
    }
    
    /**
     * When all sources are exhausted, this returns null instead of throwing. A null element from a
     * source looks the same as the end.
     */
    public Object next() {
        if (hasNext())
            return currentIterator.next();
        return null;
    }
    
    public void remove() {
        throw new UnsupportedOperationException("Remove is not supported for IteratorMerge.");
    }

    /**
     * Prints 10 11 12 20 21 22 30 31 32. The empty iterator and the null are skipped.
     */
    public static void main(String[] argv) {

        Vector<Integer> v1 = new Vector<Integer>();
        Vector<Integer> v2 = new Vector<Integer>();
        Vector<Integer> v3 = new Vector<Integer>();
        for (int i = 0; i < 3; i++) {
            v1.addElement(new Integer(10 + i));
            v2.addElement(new Integer(20 + i));
            v3.addElement(new Integer(30 + i));
        }
        
        IteratorMerge im = new IteratorMerge();
        
        im.addIterator(v1.iterator());
        im.addIterator(v2.iterator());
        im.addIterator((new Vector<Integer>()).iterator()); // An empty vector.
        im.addIterator(v3.iterator());
        im.addIterator(null);

        while (im.hasNext()) {
            System.out.println(im.next() + " ");
        }
    }

    // A list of iterators.
    protected Vector<Iterator> iterators;

    // The iterator currently in use.
    protected Iterator currentIterator;
    
}
