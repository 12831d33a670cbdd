/*
 * Wraps a ConcurrentMap: the parent wrapper covers the ordinary Map calls, and this class adds the
 * conditional ConcurrentMap calls. Each one calls the map first and updates the shared _statistics
 * only when the call took effect. The statistics update is a separate step that runs after the
 * map's atomic operation.
 */
package com.dorvavia.common.collections;

import java.util.concurrent.ConcurrentMap;

public class ConcurrentStatisticsMapWrapper<K, V> extends StatisticsMapWrapper<K,V>
        implements ConcurrentStatisticsMap<K,V> {

    public static <K,V> ConcurrentStatisticsMapWrapper<K,V> wrap(ConcurrentMap<K,V> map) {
        return new ConcurrentStatisticsMapWrapper<K, V>(map);
    }

    /**
     * A typed reference to the same map, kept so the ConcurrentMap methods can be called on it.
     */
    private final ConcurrentMap<K,V> map;

    public ConcurrentStatisticsMapWrapper(ConcurrentMap<K,V> map) {
        super(map);
        this.map = map;
    }

    public V putIfAbsent(K key, V value) {
        V result = map.putIfAbsent(key, value);
        // Null means the key was absent and the value was stored, so it counts as one addition.
        if (result == null) {
            _statistics._added = key;
            _statistics._addedEntries.incrementAndGet();
        }
        return result;
    }

    public boolean remove(Object key, Object value) {
        boolean removed = map.remove(key, value);
        if (removed) {
            _statistics._removed = key;
            _statistics._removedEntries.incrementAndGet();
        }
        return removed;
    }

    public boolean replace(K key, V oldValue, V newValue) {
        boolean replaced = map.replace(key, oldValue, newValue);
        // A successful replace counts as one removal and one addition of the same key.
        if (replaced) {
            _statistics._removed = key;
            _statistics._added = key;
            _statistics._removedEntries.incrementAndGet();
            _statistics._addedEntries.incrementAndGet();
        }
        return replaced;
    }

    public V replace(K key, V value) {
        V replaced = map.replace(key, value);
        // Null means no mapping existed and nothing changed, so the counters are left alone.
        if (replaced != null) {
            _statistics._removed = key;
            _statistics._added = key;
            _statistics._removedEntries.incrementAndGet();
            _statistics._addedEntries.incrementAndGet();
        }
        return replaced;
    }
}
