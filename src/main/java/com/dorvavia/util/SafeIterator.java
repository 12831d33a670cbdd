package com.dorvavia.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a copy of what the given iterator returns, taken at construction, so later
 * changes to the source collection do not disturb the iteration. The copy itself may throw
 * ConcurrentModificationException if the source changes while it is taken.
 */
public class SafeIterator implements Iterator, Serializable {
    private static final long serialVersionUID = 1L;

    private final List _elements = new ArrayList();
    private int _index;

    public SafeIterator(Iterator iterator) {
        while (iterator.hasNext()) {
            _elements.add(iterator.next());
        }
    }

    public boolean hasNext() {
        return _index < _elements.size();
    }

    public Object next() {
        if (!hasNext())
            throw new NoSuchElementException();

        return _elements.get(_index++);
    }

    public void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }
}
