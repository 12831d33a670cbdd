package com.dorvavia.common.collections;

import java.util.Iterator;

/**
 * An iterator wrapper that can be subclassed to decorate any of the iterator's methods.
 */
public class IteratorWrapper<E> implements Iterator<E> {
    protected final Iterator<E> _iterator;

    public IteratorWrapper(Iterator<E> iterator) {
        _iterator = iterator;
    }

    public boolean hasNext() {
        return _iterator.hasNext();
    }

    public E next() {
        return _iterator.next();
    }

    public void remove() {
        _iterator.remove();
    }
}
