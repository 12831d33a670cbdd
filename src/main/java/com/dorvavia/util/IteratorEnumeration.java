/*
 * Adapts an Iterator to the older Enumeration interface by passing each call straight through to
 * the wrapped iterator, which keeps the position.
 */
package com.dorvavia.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An Enumeration over an Iterator.
 */
public class IteratorEnumeration implements Enumeration {
    private final Iterator _iterator;

    public IteratorEnumeration(Iterator iterator) {
        _iterator = iterator;
    }

    public boolean hasMoreElements() {
        return _iterator.hasNext();
    }

    public Object nextElement() {
        return _iterator.next();
    }
}
