/*
 * Holds a key and a value, where only the value can be replaced after construction, unless a
 * subclass writes the protected fields. Equality and hash follow the Map.Entry contract, so an
 * entry of another class with equal key and value is equal, and null is allowed in both places.
 */
package com.dorvavia.common.collections;

import com.dorvavia.common.lang.ObjectUtil;

import java.io.Serializable;
import java.util.Map;

/**
 * A plain key/value pair following the Map.Entry contract for equals and hashCode.
 */
public class MapEntry<K, V> implements Map.Entry<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    protected K _key;
    protected V _value;

    public MapEntry(K key, V value) {
        _key = key;
        _value = value;
    }

    public K getKey() {
        return _key;
    }

    public V getValue() {
        return _value;
    }

    public V setValue(V value) {
        // Returns the previous value: an entry a=1 given setValue(2) returns 1 and then holds a=2.
        V oldValue = _value;
        _value = value;
        return oldValue;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry))
            return false;

        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;

        return ObjectUtil.equals(_key, e.getKey()) && ObjectUtil.equals(_value, e.getValue());
    }

    public int hashCode() {
        return (_key == null ? 0 : _key.hashCode()) ^ (_value == null ? 0 : _value.hashCode());
    }

    public String toString() {
        return _key + "=" + _value;
    }
}
