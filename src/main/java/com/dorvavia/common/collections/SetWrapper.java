package com.dorvavia.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A set wrapper that can be subclassed in order to implement any features the set itself may
 * need. Every call delegates to the wrapped set, whose elements are taken as of type E.
 */
public class SetWrapper<E> implements Set<E>, Serializable {
    private static final long serialVersionUID = 1L;

    protected final Set<E> _set;

    @SuppressWarnings("unchecked")
    public SetWrapper(Set<?> set) {
        _set = (Set<E>) set;
    }

    public int size() {
        return _set.size();
    }

    public boolean isEmpty() {
        return _set.isEmpty();
    }

    public boolean contains(Object o) {
        return _set.contains(o);
    }

    public Iterator<E> iterator() {
        return _set.iterator();
    }

    public Object[] toArray() {
        return _set.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return _set.toArray(a);
    }

    public boolean add(E e) {
        return _set.add(e);
    }

    public boolean remove(Object o) {
        return _set.remove(o);
    }

    public boolean containsAll(Collection<?> c) {
        return _set.containsAll(c);
    }

    public boolean addAll(Collection<? extends E> c) {
        return _set.addAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return _set.retainAll(c);
    }

    public boolean removeAll(Collection<?> c) {
        return _set.removeAll(c);
    }

    public void clear() {
        _set.clear();
    }

    public boolean equals(Object o) {
        return o == this || _set.equals(o);
    }

    public int hashCode() {
        return _set.hashCode();
    }

    public String toString() {
        return _set.toString();
    }
}
