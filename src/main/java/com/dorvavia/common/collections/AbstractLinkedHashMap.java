/*
 * Keeps a map built by the subclass's createMap inside a StatisticsMapWrapper and passes the Map
 * and statistics calls on to it, under a size limit fixed once in the constructor. When the limit
 * is zero or negative, put and putAll store nothing: each offered entry is counted as dropped in
 * the shared Statistics and handed to onPushOut. The same Statistics object is given to createMap
 * and to the wrapper, and is kept here, so all counts land in one object. removeEldestEntry
 * reports when the wrapped map's size is over the limit.
 */
package com.dorvavia.common.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractLinkedHashMap<K, V> 
    implements StatisticsMap<K, V>, SizeLimitedMap<K, V>, Serializable {
    
    private static final long serialVersionUID = 3702288679986433336L;

    public static final float DEFAULT_LOAD_FACTOR = 0.75f;

    private final StatisticsMap<K, V> _map;

    private final Statistics _statistics;
    
    /**
     * -1 means not yet set; setMaxSize throws on any call after the field has been given a value
     * other than -1, so the constructor's call fixes the limit.
     */
    private int _maxEntries = -1;
    
    protected abstract Map<K, V> createMap(int initialMaxCapacity, float loadFactor, 
        Statistics statistics);
    
    public AbstractLinkedHashMap(int maxEntries, float loadFactor, Statistics statistics) {
        _statistics = statistics;
        
        // createMap runs inside this constructor, before setMaxSize and before any subclass field
        // initializers, so the limit reaches it only through its initialMaxCapacity argument.
        _map = new StatisticsMapWrapper<K, V>(
                createMap(maxEntries, loadFactor, statistics), statistics);
        
        setMaxSize(maxEntries);
    }
    
    public void putAll(Map<? extends K, ? extends V> map) {
        // A limit of 0 or less stores nothing: with a limit of 0, a putAll of 3 entries adds 3 to
        // the dropped count and calls onPushOut 3 times; a null map is then ignored.
        if(_maxEntries > 0) {
            _map.putAll(map);
            
        } else {
            if(map != null) {
                _statistics._droppedEntries.addAndGet(map.size());
                
                for(Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                    onPushOut(new MapEntry<K, V>(entry.getKey(), entry.getValue()));
                }    
            }
        }
    }

    public V put(K key, V value) {
        if(_maxEntries > 0) {
            return _map.put(key, value);
        } else {
            _statistics._droppedEntries.incrementAndGet();
            
            onPushOut(new MapEntry<K, V>(key, value));
            
            // Null because nothing was stored and no earlier value was looked up.
            return null;
        }
    }

    public V get(Object key) {
        return _map.get(key);
    }

    public V remove(Object key) {
        return _map.remove(key);
    }

    public Collection<V> values() {
        return _map.values();
    }

    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return _map.containsValue(value);
    }

    public void clear() {
        _map.clear();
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
        // Apart from identity, equality is the wrapped map's, so a plain Map holding the same
        // entries compares equal.
        if(o == this) {
            return true;
        }
        
        return _map.equals(o);
    }

    public int hashCode() {
        return _map.hashCode();
    }

    public CollectionStatistics getStatistics() {
        return _map.getStatistics();
    }

    public void resetStatistics() {
        _map.resetStatistics();
    }

    public int getMaxSize() {
        return _maxEntries;
    }

    public void setMaxSize(int maxEntries) {
        if(_maxEntries != -1) {
            throw new RuntimeException("Can't change max size once set");
        }

        _maxEntries = maxEntries;
        
        // Copies the limit into the statistics so Statistics.getMaxSize reports it.
        _statistics._maxEntries = maxEntries;
    }
    
    /**
     * Hook that does nothing by default; put and putAll call it for each entry they drop because
     * of a non-positive limit.
     */
    public void onPushOut(Map.Entry<K, V> entry) {
    }
    
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With a limit of 100, this is true once the 101st entry brings size() to 101.
        return eldest != null && size() > _maxEntries;
    }
    
    /**
     * Get the statistics of this map
     */
    public Statistics getLRUStatistics() {
        return _statistics;
    }
    
    /**
     * <p>
     * Statistics
     * </p>
     */
    public static class Statistics extends StatisticsMapWrapper.Statistics {        
        /**
         * Atomic so counts from concurrent put and putAll calls are not lost.
         */
        private AtomicLong _droppedEntries = new AtomicLong();

        private int _maxEntries;
        
        /**
         * Number of entries that have been dropped because of a non-positive max size.
         */
        public long getDroppedEntries() {
            return _droppedEntries.get();
        }

        public void incDroppedEntries() {
            _droppedEntries.incrementAndGet();
        }
        
        /**
         * Get the maximum size configured for the map
         */
        public int getMaxSize() {
            return _maxEntries;
        }
        
        /**
         * Clears the dropped count but keeps _maxEntries, which is configuration rather than a
         * counter.
         */
        protected synchronized void reset() {
            _droppedEntries.set(0);
            
            super.reset();
        }
    }
}
