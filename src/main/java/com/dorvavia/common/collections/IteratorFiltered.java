package com.dorvavia.common.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator which filters based on a supplied filter.
 */
public class IteratorFiltered<T> implements Iterator<T> {

    private final Iterator<T> iterator;
    private final Filter<T> filter;
    /**
     * null means nothing is buffered, so null elements from the source are skipped and never
     * returned.
     */
    private T peek;

    public IteratorFiltered(Iterator<T> iterator, Filter<T> filter) {
        this.iterator = iterator;
        this.filter = filter;
        this.peek = null;
    }

    public boolean hasNext() {
        while (peek == null) {
            if (!iterator.hasNext()) {
                return false;
            }

            peek = iterator.next();
            if (!filter.isAllowed(peek)) peek = null;
        }

        return true;
    }

    public T next() {
        if (peek != null) {
            T obj = peek;
            peek = null;
            return obj;
        }

        // hasNext fills peek, so the recursive call returns at its first branch.
        if (hasNext()) return next();
        throw new NoSuchElementException("No more elements in iterator");
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }


    public static interface Filter<T> {
        /**
         * Checks whether the passed object is allowed to cross the filter.
         *
         * @param object
         * @return true if the object is allowed
         */
        public boolean isAllowed(T object);
    }
}
