/*
 * Drains a source iterator into a list when constructed, optionally dropping elements equal to one
 * already kept, then sorts that list and serves hasNext and next from its iterator. The source is
 * only read in the constructor, so later changes to it are not seen.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An Iterator that sorts all elements from another iterator before using
 * them.
 * Might be useful from time to time.
 */
@PublicApi
public class IteratorSort implements Iterator {

    public IteratorSort(Iterator unsortedIterator, Comparator comparator) {
        this(unsortedIterator, comparator, false);
    }

    public IteratorSort(Iterator unsortedIterator, Comparator comparator, boolean removeDuplicates) {
        ArrayList al = new ArrayList();

        // Copy all elements from the unsorted iterator into an array list.
        while (unsortedIterator.hasNext()) {
            Object nextObject = unsortedIterator.next();
            // The duplicate check is a linear contains scan using equals, so removing duplicates
            // costs quadratic time; the first of equal elements is kept.
            if (!removeDuplicates || !al.contains(nextObject)) {
                al.add(nextObject);
            }
        }
        // A null comparator sorts by natural ordering, which the elements must then support.
        Collections.sort(al, comparator);

        this.sortedIterator = al.iterator();
    }

    
    public boolean hasNext() {
        return sortedIterator.hasNext();
    }
    
    public Object next() {
        return sortedIterator.next();
    }

    
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "remove() is not supported by IteratorSort");
    }

    
    public static void main(String[] argv) {
        ArrayList al = new ArrayList();
        al.add(new Integer(3));
        al.add(new Integer(2));
        al.add(new Integer(2));
        al.add(new Integer(1));
        al.add(new Integer(3));
        // Input 3,2,2,1,3 prints 1 2 2 3 3 here, then 1 2 3 with duplicates dropped.
        IteratorSort is = new IteratorSort(al.iterator(), null, false);
        while (is.hasNext()) {
            System.out.println(is.next() + " ");
        }
        System.out.println("----------------");
        is = new IteratorSort(al.iterator(), null, true);
        while (is.hasNext()) {
            System.out.println(is.next() + " ");
        }
    }

    // The sorted iterator.
    private Iterator sortedIterator;
}
