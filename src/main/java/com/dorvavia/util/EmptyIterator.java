/*
 * An Iterator with no elements, whose every call reports the end or fails.
 */
package com.dorvavia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over nothing.
 */
public class EmptyIterator implements Iterator {

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    /**
     * IllegalStateException, since next never returns an element that could be removed.
     */
    public void remove() {
        throw new IllegalStateException();
    }
}
