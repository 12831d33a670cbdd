/*
 * Shows two sets as one view without copying them: contains, remove and clear go straight to the
 * underlying sets. add is inherited from AbstractSet and so is not supported.
 */
package com.dorvavia.common.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Logical chain of 2 sets: the iterator walks the first set and then the second. Elements held
 * by both are thus seen twice, and size is the sum of both sizes.
 */
public class SetChainer<E> extends AbstractSet<E> {
    protected final Set<E> _set1;
    protected final Set<E> _set2;

    /**
     * The sets are accepted with any element type and cast to E unchecked, so the caller must make
     * sure their elements really are of type E.
     */
    @SuppressWarnings("unchecked")
    public SetChainer(Set<?> set1, Set<?> set2) {
        _set1 = (Set<E>) set1;
        _set2 = (Set<E>) set2;
    }

    public Iterator<E> iterator() {
        return new Iterator<E>() {
            private Iterator<E> _current = _set1.iterator();
            private boolean _first = true;

            public boolean hasNext() {
                if (_current.hasNext())
                    return true;

                // _first makes the switch to the second set happen only once. With {a} and {b},
                // once a has been returned, this call moves to the second set and returns true.
                if (_first) {
                    _first = false;
                    _current = _set2.iterator();
                    return _current.hasNext();
                }

                return false;
            }

            public E next() {
                if (!hasNext())
                    throw new NoSuchElementException();

                return _current.next();
            }

            public void remove() {
                _current.remove();
            }
        };
    }

    public int size() {
        return _set1.size() + _set2.size();
    }

    public boolean isEmpty() {
        return _set1.isEmpty() && _set2.isEmpty();
    }

    public boolean contains(Object o) {
        return _set1.contains(o) || _set2.contains(o);
    }

    /**
     * Removes from both sets.
     */
    public boolean remove(Object o) {
        // Both removals always run, with no short-circuit, so an element held by both sets is
        // taken out of each.
        boolean removed1 = _set1.remove(o);
        boolean removed2 = _set2.remove(o);

        return removed1 || removed2;
    }

    public void clear() {
        _set1.clear();
        _set2.clear();
    }
}
