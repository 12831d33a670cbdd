package com.dorvavia.common.collections;

import java.util.Map;

/**
 * A map entry wrapper that can be subclassed to decorate any of the entry's methods.
 */
public class MapEntryWrapper<K, V> extends AbstractMapEntryWrapper<K, V> {
    protected final Map.Entry<K, V> _entry;

    public MapEntryWrapper(Map.Entry<K, V> entry) {
        _entry = entry;
    }

    public K getKey() {
        return _entry.getKey();
    }

    public V getValue() {
        return _entry.getValue();
    }

    public V setValue(V value) {
        return _entry.setValue(value);
    }
}
