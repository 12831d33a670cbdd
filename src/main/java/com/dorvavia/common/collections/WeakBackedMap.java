package com.dorvavia.common.collections;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map whose values are held strongly by a backing map (typically a size capped LRU cache) and
 * weakly by this map. A value pushed out of the backing map stays available as long as someone
 * else still refers to it; a get that finds it this way puts it back into the backing map.
 */
public class WeakBackedMap<K, V> extends AbstractMap<K, V> implements StatisticsMap<K, V> {

    private final Map<K, V> _strongMap;

    private final Map<K, WeakValue<K, V>> _weakMap = new HashMap<K, WeakValue<K, V>>();

    private final ReferenceQueue<V> _queue = new ReferenceQueue<V>();

    private final Statistics _statistics = new Statistics();

    private transient Set<Map.Entry<K, V>> _entrySet;

    public static <K, V> WeakBackedMap<K, V> back(Map<K, V> strongMap) {
        return new WeakBackedMap<K, V>(strongMap);
    }

    public WeakBackedMap(Map<K, V> strongMap) {
        _strongMap = strongMap;
        _statistics.setMapReference(this);
    }

    public synchronized V put(K key, V value) {
        expunge();

        _strongMap.put(key, value);
        WeakValue<K, V> old = _weakMap.put(key, new WeakValue<K, V>(key, value, _queue));

        _statistics._added = key;
        _statistics._addedEntries.incrementAndGet();

        return old != null ? old.get() : null;
    }

    public synchronized V get(Object key) {
        expunge();

        V value = _strongMap.get(key);

        if (value == null) {
            WeakValue<K, V> weak = _weakMap.get(key);
            value = weak != null ? weak.get() : null;

            if (value != null) {
                // Still referenced elsewhere: make it strong again.
                _strongMap.put(weak._key, value);
            }
        }

        if (value != null) {
            _statistics._hit = key;
            _statistics._hits.incrementAndGet();
        } else {
            _statistics._miss = key;
            _statistics._misses.incrementAndGet();
        }

        return value;
    }

    public synchronized V remove(Object key) {
        expunge();

        V strong = _strongMap.remove(key);
        WeakValue<K, V> weak = _weakMap.remove(key);
        V value = weak != null ? weak.get() : null;

        if (value == null) {
            value = strong;
        }

        if (weak != null) {
            _statistics._removed = key;
            _statistics._removedEntries.incrementAndGet();
        }

        return value;
    }

    public synchronized boolean containsKey(Object key) {
        expunge();

        WeakValue<K, V> weak = _weakMap.get(key);

        return weak != null && weak.get() != null;
    }

    public synchronized void clear() {
        _statistics._removedEntries.addAndGet(_weakMap.size());

        _strongMap.clear();
        _weakMap.clear();
        expunge();
    }

    public synchronized int size() {
        expunge();

        return _weakMap.size();
    }

    /**
     * The number of entries, read under the map's lock without purging collected values.
     */
    public synchronized int safeSize() {
        return _weakMap.size();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> es = _entrySet;
        return (es != null ? es : (_entrySet = new EntrySet()));
    }

    public CollectionStatistics getStatistics() {
        return _statistics;
    }

    public Statistics getWeakBackedStatistics() {
        return _statistics;
    }

    public void resetStatistics() {
        _statistics.reset();
    }

    /**
     * Drops the entries whose values have been garbage collected.
     */
    @SuppressWarnings("unchecked")
    private void expunge() {
        WeakValue<K, V> ref;

        while ((ref = (WeakValue<K, V>) _queue.poll()) != null) {
            // Only drop the entry if it has not been replaced since.
            if (_weakMap.get(ref._key) == ref) {
                _weakMap.remove(ref._key);
            }
        }
    }

    /**
     * Copies the live entries, so iterating is safe while the map changes.
     */
    private synchronized List<Map.Entry<K, V>> snapshot() {
        expunge();

        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(_weakMap.size());

        for (Map.Entry<K, WeakValue<K, V>> entry : _weakMap.entrySet()) {
            V value = entry.getValue().get();

            if (value != null) {
                entries.add(new MapEntry<K, V>(entry.getKey(), value) {
                    private static final long serialVersionUID = 1L;

                    public V setValue(V value) {
                        put(_key, value);
                        return super.setValue(value);
                    }
                });
            }
        }

        return entries;
    }

    private class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        public Iterator<Map.Entry<K, V>> iterator() {
            return new IteratorWrapper<Map.Entry<K, V>>(snapshot().iterator()) {
                private Map.Entry<K, V> _current;

                public Map.Entry<K, V> next() {
                    return _current = super.next();
                }

                public void remove() {
                    if (_current == null)
                        throw new IllegalStateException();

                    WeakBackedMap.this.remove(_current.getKey());
                    _current = null;
                }
            };
        }

        public int size() {
            return WeakBackedMap.this.size();
        }

        public void clear() {
            WeakBackedMap.this.clear();
        }
    }

    private static class WeakValue<K, V> extends WeakReference<V> {
        private final K _key;

        WeakValue(K key, V value, ReferenceQueue<V> queue) {
            super(value, queue);
            _key = key;
        }
    }

    /**
     * Hits count values found in the backing map or still reachable through their weak
     * reference.
     */
    public static class Statistics extends StatisticsMapWrapper.Statistics {
        private static final long serialVersionUID = 1L;
    }
}
