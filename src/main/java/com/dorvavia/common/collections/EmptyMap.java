package com.dorvavia.common.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * A map that never holds anything: every put is handed to onPushOut at once.
 */
public class EmptyMap<K, V> extends AbstractMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    public V put(K key, V value) {
        onPushOut(new MapEntry<K, V>(key, value));

        return null;
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return Collections.emptySet();
    }

    /**
     * Called for every entry put into the map; does nothing by default.
     */
    public void onPushOut(Map.Entry<K, V> entry) {
    }
}
