package com.dorvavia.common.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A set holding its elements weakly: an element leaves the set once nobody else refers to it.
 */
public class WeakHashSet<E> extends AbstractSet<E> {
    private final Map<E, Boolean> _map = new WeakHashMap<E, Boolean>();

    public boolean add(E e) {
        return _map.put(e, Boolean.TRUE) == null;
    }

    public boolean remove(Object o) {
        return _map.remove(o) != null;
    }

    public boolean contains(Object o) {
        return _map.containsKey(o);
    }

    public void clear() {
        _map.clear();
    }

    public Iterator<E> iterator() {
        return _map.keySet().iterator();
    }

    public int size() {
        return _map.size();
    }
}
