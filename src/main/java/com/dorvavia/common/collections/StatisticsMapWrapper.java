/*
 * Wraps a map so that each put, get, remove and clear made through the wrapper updates a
 * Statistics object of atomic counters and records the latest key of each kind. Reads and views go
 * straight to the wrapped map and are not counted. A Statistics passed to the constructor can be
 * shared by several wrappers, but it reports the size of the first map attached to it.
 */
package com.dorvavia.common.collections;

import com.dorvavia.common.lang.ObjectUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wraps a map and counts puts (added), removals, and gets (hit when a non-null value is found,
 * miss otherwise) in its statistics.
 */
public class StatisticsMapWrapper<K, V> implements StatisticsMap<K, V>, Serializable {
    private static final long serialVersionUID = 1L;

    public static <K, V> StatisticsMapWrapper<K, V> wrap(Map<K, V> map) {
        return new StatisticsMapWrapper<K, V>(map);
    }

    protected final Map<K, V> _map;

    protected final Statistics _statistics;

    public StatisticsMapWrapper(Map<K, V> map) {
        // Each wrapper made this way gets its own fresh counters.
        this(map, new Statistics());
    }

    public StatisticsMapWrapper(Map<K, V> map, Statistics statistics) {
        _map = map;
        _statistics = statistics;
        // setMapReference ignores every map after the first, so a Statistics shared by several
        // wrappers keeps reporting the size of the first one.
        _statistics.setMapReference(map);
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        _map.putAll(map);

        // Counting happens after the delegate call, so a putAll that throws counts nothing. Every
        // key of the argument counts as added, even one that only replaced a value, and the probe
        // ends on the last key iterated.
        for (K key : map.keySet()) {
            _statistics._added = key;
            _statistics._addedEntries.incrementAndGet();
        }
    }

    public V put(K key, V value) {
        V oldValue = _map.put(key, value);

        // Replacing an existing value also counts as an addition.
        _statistics._added = key;
        _statistics._addedEntries.incrementAndGet();

        return oldValue;
    }

    public V get(Object key) {
        V value = _map.get(key);

        // A key mapped to null is counted as a miss, the same as an absent key.
        if (value != null) {
            _statistics._hit = key;
            _statistics._hits.incrementAndGet();
        } else {
            _statistics._miss = key;
            _statistics._misses.incrementAndGet();
        }

        return value;
    }

    public V remove(Object key) {
        V oldValue = _map.remove(key);

        // Removing an absent key, or one mapped to null, is not counted.
        if (oldValue != null) {
            _statistics._removed = key;
            _statistics._removedEntries.incrementAndGet();
        }

        return oldValue;
    }

    public void clear() {
        int size = _map.size();

        _map.clear();
        // The size is read before clearing, and the latest-removed probe is left unchanged.
        _statistics._removedEntries.addAndGet(size);
    }

    /**
     * The views come straight from the wrapped map, so changes made through them bypass the
     * counters.
     */
    public Collection<V> values() {
        return _map.values();
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return _map.containsValue(value);
    }

    public Set<Map.Entry<K, V>> entrySet() {
        return _map.entrySet();
    }

    public int size() {
        return _map.size();
    }

    public Set<K> keySet() {
        return _map.keySet();
    }

    public boolean isEmpty() {
        return _map.isEmpty();
    }

    public String toString() {
        return _map.toString();
    }

    public boolean equals(Object o) {
        // Otherwise the wrapped map is compared with o, so a wrapper equals any map with the same
        // entries.
        return o == this || _map.equals(o);
    }

    public int hashCode() {
        return _map.hashCode();
    }

    public CollectionStatistics getStatistics() {
        return _statistics;
    }

    public void resetStatistics() {
        _statistics.reset();
    }

    /**
     * Counters collected between two calls to {@link #reset}; the latest added, removed, hit and
     * miss keys are probes.
     */
    public static class Statistics implements CollectionStatistics, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Atomic so that increments from several threads are not lost.
         */
        protected AtomicLong _addedEntries = new AtomicLong();
        protected AtomicLong _removedEntries = new AtomicLong();
        protected AtomicLong _hits = new AtomicLong();
        protected AtomicLong _misses = new AtomicLong();

        /**
         * Transient, so after deserialization the probes are null.
         */
        protected transient Object _added, _removed, _hit, _miss;

        /**
         * The map whose size is reported; the first map attached is kept.
         */
        private transient Map<?, ?> _map;

        void setMapReference(Map<?, ?> map) {
            if (_map == null) _map = map;
        }

        public long getAddedEntries() {
            return _addedEntries.get();
        }

        public long getRemovedEntries() {
            return _removedEntries.get();
        }

        public long getHits() {
            return _hits.get();
        }

        public long getMisses() {
            return _misses.get();
        }

        /**
         * Computed in float. For example, 3 hits and 1 miss give 100 / 4 * 3 = 75.
         */
        public int getHitPercentage() {
            // No hits and no misses give NaN, which Math.round turns into 0.
            return Math.round((100f / (getHits() + getMisses())) * getHits());
        }

        public int getSize() {
            // Gives -1 when no map is attached, which is also the case after deserialization
            // because the reference is transient.
            return _map != null ? _map.size() : -1;
        }

        public String getLatestAdded() {
            return ObjectUtil.toStringOrNull(_added);
        }

        public String getLatestRemoved() {
            return ObjectUtil.toStringOrNull(_removed);
        }

        public String getLatestHit() {
            return ObjectUtil.toStringOrNull(_hit);
        }

        public String getLatestMiss() {
            return ObjectUtil.toStringOrNull(_miss);
        }

        /**
         * Resets the counters; the probes keep their values.
         */
        protected synchronized void reset() {
            _addedEntries.set(0);
            _removedEntries.set(0);
            _hits.set(0);
            _misses.set(0);
        }
    }
}
