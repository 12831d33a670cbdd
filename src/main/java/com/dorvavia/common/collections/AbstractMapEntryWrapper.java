package com.dorvavia.common.collections;

import com.dorvavia.common.lang.ObjectUtil;

import java.util.Map;

/**
 * Base for entries that read their key and value from elsewhere; gives the Map.Entry equals,
 * hashCode and toString.
 */
public abstract class AbstractMapEntryWrapper<K, V> implements Map.Entry<K, V> {

    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry))
            return false;

        Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;

        return ObjectUtil.equals(getKey(), e.getKey()) && ObjectUtil.equals(getValue(), e.getValue());
    }

    public int hashCode() {
        K key = getKey();
        V value = getValue();

        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }

    public String toString() {
        return getKey() + "=" + getValue();
    }
}
