/*
 * Presents two lists as one list. Indices below the first list's size go to the first list, and
 * all other indices go to the second list through a ListShifter whose shift is the first list's
 * current size, so callers pass combined indices unchanged. Appends land in the second list, and
 * mutating calls bump modCount so that AbstractList's iterators can detect changes.
 */
package com.dorvavia.common.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A view of two lists combined.
 */
public class ListChainer<E> extends AbstractList<E> implements List<E> {
    private final List<E> _list1;
    private final List<E> _list2;

    public ListChainer(List<E> list1, List<E> list2) {
        _list1 = list1;
        // The shift is read on every call, so it follows the first list as it grows or shrinks.
        // Example: with a first list of size 3, get(5) reaches the second list's get(2).
        _list2 = new ListShifter<E>(list2) {
            @Override
            public int shift() {
        	return _list1.size();
            }
        };
    }

    public ListChainer(List<E> list1, E element) {
        this(list1, new ArrayList<E>(1) {
            {
        	add(element);
            }
        });
    }

    @Override
    public boolean add(E e) {
        return updateModCount(_list2.add(e));
    }

    @Override
    public void clear() {
        updateModCount(true);

        _list1.clear();
        _list2.clear();
    }

    @Override
    public boolean isEmpty() {
        return _list1.isEmpty() && _list2.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return _list1.contains(o) || _list2.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        // Removes only the first match, and tries the first list before the second.
        return updateModCount(_list1.remove(o) || _list2.remove(o));
    }

    @Override
    public int size() {
        return _list1.size() + _list2.size();
    }

    @Override
    public void add(int index, E element) {
        updateModCount(true);

        // An index equal to the first list's size inserts at the front of the second list, not at
        // the end of the first.
        lookupList(index).add(index, element);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return lookupList(index).addAll(index, c);
    }

    @Override
    public E get(int index) {
        return lookupList(index).get(index);
    }

    @Override
    public E remove(int index) {
        updateModCount(true);

        return lookupList(index).remove(index);
    }

    @Override
    public int indexOf(Object o) {
        int index = _list1.indexOf(o);

        // Searching the shifted second list returns an index already in combined terms, or a
        // negative value when the element is absent.
        if (index < 0)
            index = lookupList(_list1.size()).indexOf(o);

        return index;
    }

    @Override
    public int lastIndexOf(Object o) {
        int index = lookupList(_list1.size()).lastIndexOf(o);

        if (index < 0)
            index = _list1.lastIndexOf(o);

        return index;
    }

    @Override
    public E set(int index, E element) {
        return lookupList(index).set(index, element);
    }

    private List<E> lookupList(int index) {
        return (index < _list1.size()) ? _list1 : _list2;
    }

    private boolean updateModCount(boolean updateCount) {
        if (updateCount)
            modCount++;

        return updateCount;
    }
}
