/*
 * Views a list with every index offset by shift(). Indices that callers pass in are lowered by the
 * shift before they reach the wrapped list, and indices the list returns are raised by it,
 * including those reported by list iterators. Only methods that take or return an index are
 * overridden.
 */
package com.dorvavia.common.collections;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * A view of a list with the index adjusted (shifted).
 */
public class ListShifter<E> extends ListWrapper<E> implements List<E> {
    private final int _shift;

    /** Initialize this list wrapper. */
    public ListShifter(List<E> list, int shift) {
        super(list);
        _shift = shift;
    }

    @Override
    public void add(int index, E element) {
        super.add(shiftDown(index), element);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return super.addAll(shiftDown(index), c);
    }

    @Override
    public E get(int index) {
        return super.get(shiftDown(index));
    }

    @Override
    public int indexOf(Object o) {
        return shiftUp(super.indexOf(o));
    }

    @Override
    public int lastIndexOf(Object o) {
        return shiftUp(super.lastIndexOf(o));
    }

    @Override
    public ListIterator<E> listIterator() {
        // The iterator is wrapped so that nextIndex and previousIndex report shifted positions.
        return new ListIteratorShifted(super.listIterator());
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return new ListIteratorShifted(super.listIterator(shiftDown(index)));
    }

    @Override
    public E remove(int index) {
        return super.remove(shiftDown(index));
    }

    @Override
    public E set(int index, E element) {
        return super.set(shiftDown(index), element);
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        return super.subList(shiftDown(fromIndex), shiftDown(toIndex));
    }

    /**
     * This constructor sets a shift of zero; subclasses override shift() to supply an offset that
     * can change instead.
     */
    protected ListShifter(List<E> list) {
        this(list, 0);
    }

    protected int shift() {
        return _shift;
    }

    private class ListIteratorShifted extends ListIteratorWrapper<E> {
        public ListIteratorShifted(ListIterator<E> iterator) {
            super(iterator);
        }

        @Override
        public int nextIndex() {
            return shiftUp(super.nextIndex());
        }

        @Override
        public int previousIndex() {
            return shiftUp(super.previousIndex());
        }
    }

    /**
     * Negative results, such as -1 for not found, pass through unchanged. Example: with shift 3,
     * an underlying index of 2 is reported as 5.
     */
    private int shiftUp(int index) {
        return (index < 0) ? index : index + shift();
    }

    /**
     * A negative index from the caller is left as it is rather than lowered further.
     */
    private int shiftDown(int index) {
        return (index < 0) ? index : index - shift();
    }
}
