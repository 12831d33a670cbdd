/*
 * Forwards every List operation to the list given at construction, so a subclass can override
 * single methods and inherit the rest. No copy is taken: changes made through the wrapper reach
 * the wrapped list, and changes made directly to that list show through the wrapper. The wrapped
 * list is a non-transient field, so serializing the wrapper also serializes it.
 */
package com.dorvavia.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A list wrapper that can be subclassed in order to implement any features the list itself may
 * need. Every call delegates to the wrapped list.
 */
public class ListWrapper<E> implements List<E>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Final, so the wrapper always points at the same list, though that list's contents can
     * change. A null list is not checked here and fails on the first call.
     */
    protected final List<E> _list;

    public ListWrapper(List<E> list) {
        _list = list;
    }

    public int size() {
        return _list.size();
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    public boolean contains(Object o) {
        return _list.contains(o);
    }

    /**
     * The iterators and subList come straight from the wrapped list, so changes made through them
     * bypass any methods a subclass overrides.
     */
    public Iterator<E> iterator() {
        return _list.iterator();
    }

    public Object[] toArray() {
        return _list.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return _list.toArray(a);
    }

    /**
     * Each bulk method delegates directly rather than calling add or remove, so a subclass that
     * overrides only add(E) does not see elements added through addAll.
     */
    public boolean add(E e) {
        return _list.add(e);
    }

    public boolean remove(Object o) {
        return _list.remove(o);
    }

    public boolean containsAll(Collection<?> c) {
        return _list.containsAll(c);
    }

    public boolean addAll(Collection<? extends E> c) {
        return _list.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends E> c) {
        return _list.addAll(index, c);
    }

    public boolean removeAll(Collection<?> c) {
        return _list.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return _list.retainAll(c);
    }

    public void clear() {
        _list.clear();
    }

    public E get(int index) {
        return _list.get(index);
    }

    public E set(int index, E element) {
        return _list.set(index, element);
    }

    public void add(int index, E element) {
        _list.add(index, element);
    }

    public E remove(int index) {
        return _list.remove(index);
    }

    public int indexOf(Object o) {
        return _list.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return _list.lastIndexOf(o);
    }

    public ListIterator<E> listIterator() {
        return _list.listIterator();
    }

    public ListIterator<E> listIterator(int index) {
        return _list.listIterator(index);
    }

    public List<E> subList(int fromIndex, int toIndex) {
        return _list.subList(fromIndex, toIndex);
    }

    /**
     * Equal to any list with the same elements, including the wrapped list itself.
     */
    public boolean equals(Object o) {
        // The identity check answers at once for the wrapper itself; any other object is compared
        // by the wrapped list's own equals.
        return o == this || _list.equals(o);
    }

    public int hashCode() {
        // Same hash as the wrapped list, which keeps hashCode consistent with equals above.
        return _list.hashCode();
    }

    public String toString() {
        return _list.toString();
    }
}
