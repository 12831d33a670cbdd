package com.dorvavia.common.collections;

import com.dorvavia.common.io.RuntimeIOException;
import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.logging.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The HashMapPersistent is an implementation of the Map interface backed by a
 * HashSetPersistent stored on disk. Null keys are not supported.
 */
public class HashMapPersistent<K,V> extends AbstractMap<K,V> implements StatisticsMap<K,V> {
    /**
     * Public table size and load factor defaults handed to HashSetPersistent.
     */
    private static final Logger LOG = LogUtil.getLog(HashMapPersistent.class);

    /**
     * 1 << 26 = 67,108,864.
     */
    public static final int MAX_TABLE_SIZE = 1 << 26;

    public static final int MIN_TABLE_SIZE = 1;

    public static final int DEFAULT_MIN_TABLE_SIZE = 16;

    public static final int DEFAULT_MAX_TABLE_SIZE = MAX_TABLE_SIZE;

    public static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * One view instance is returned by every entrySet call.
     */
    protected final MapEntrySet _entrySet = new MapEntrySet();
    /**
     * Entries hash and compare by key only, so a probe entry with a null value finds the stored
     * entry.
     */
    protected final HashSetPersistent<HashEntry<K, V>> _hashSet;

    /**
     * Create new HashMap with default settings
     */
    public HashMapPersistent(File dir, String file) throws IOException {
        this(dir, file, DEFAULT_MIN_TABLE_SIZE, DEFAULT_MAX_TABLE_SIZE, DEFAULT_LOAD_FACTOR);
    }

    /**
     * Create new HashMap
     */
    public HashMapPersistent(File dir, String file, int minTablesize, int maxTablesize, float loadFactor)
            throws IOException {
        this(dir, file, minTablesize, maxTablesize, loadFactor, new Statistics());
    }

    /**
     * Create new HashMap with statistics collection
     */
    public HashMapPersistent(File dir, String file, int minTablesize, int maxTablesize,
                             float loadFactor, Statistics statistics) throws IOException {
        _hashSet = new HashSetPersistent<HashEntry<K, V>>(dir, file, minTablesize, maxTablesize,
                                                      loadFactor, statistics);
    }

    /**
     * Puts a new key-value mapping into this map.
     * @throws RuntimeIOException if an I/O error occurs
     */
    @Override
    public V put(K key, V value) throws RuntimeIOException {
        // Throws NullPointerException for a null key before the set is touched.
        HashEntry<K, V> newEntry = new HashEntry<K, V>(key, value);

        // Read without stats so only the update is counted. The update then replaces the
        // equal-keyed entry.
        HashEntry<K, V> oldEntry = _hashSet.getWithoutStats(newEntry);

        _hashSet.update(newEntry);

        // Null both for an absent key and for a previous null value.
        return oldEntry != null ? oldEntry.getValue() : null;
    }

    /**
     * Returns a set of the mappings contained in this map. Each element in the returned set is a
     * Map.Entry. The set is backed by the map, so changes to the map are reflected in the set,
     * and vice-versa. The set supports element removal, which removes the corresponding mapping
     * from the map, via the Iterator.remove, Set.remove, removeAll, retainAll, and clear
     * operations. It does not support the add or addAll operations.
     * @return a set view of the mappings contained in this map.
     */
    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return _entrySet;
    }

    /**
     * Removes all mappings from this map
     * @throws RuntimeIOException if an I/O error occurs
     */
    @Override
    public void clear() {
        // Map.clear declares no checked exception, so the IOException is rethrown unchecked.
        try {
            rebuild();
        } catch(IOException e) {
            throw new RuntimeIOException("Failed to clear map", e);
        }
    }

    /**
     * Returns true if this map contains a mapping for the specified key.
     * @param key key whose presence in this map is to be tested.
     * @return true if this map contains a mapping for the specified key.
     */
    @Override
    public boolean containsKey(Object key) throws RuntimeIOException {
        // Uses no stats, unlike get. A null key throws NullPointerException instead of returning
        // false.
        return _hashSet.containsWithoutStats(new HashEntry<K, V>(key));
    }

    /**
     * Returns the value to which this map maps the specified key. Returns null if the map contains
     * no mapping for this key. A return value of null does not necessarily indicate that the map
     * contains no mapping for the key; it's also possible that the map explicitly maps the key to null
     * @param key key whose presence in this map is to be tested.
     * @return the value to which this map maps the specified key.
     */
    @Override
    public V get(Object key) throws RuntimeIOException {
        // Unlike put, remove and containsKey, this lookup records a hit or miss.
        HashEntry<K, V> entry = _hashSet.get(new HashEntry<K, V>(key));
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Removes the mapping for this key from this map if present. Returns previous value associated
     * with specified key, or null if there was no mapping for key. A return value of null does not
     * necessarily indicate that the map contained no mapping for the key; it's also possible that
     * the map explicitly mapped the key to null.
     * @param key key whose mapping is to be removed
     * @return previous value associated with specified key
     * @throws RuntimeIOException if an I/O error occurs
     */
    @Override
    public V remove(Object key) throws RuntimeIOException {
        HashEntry<K, V> keyEntry = new HashEntry<K, V>(key);

        // The stored entry is fetched first because the probe carries no value to return.
        HashEntry<K, V> entry = _hashSet.getWithoutStats(keyEntry);

        // Null if the key is absent or the set reports no removal.
        return entry != null && _hashSet.remove(entry) ? entry.getValue() : null;
    }

    /**
     * Writes any buffered data
     * @throws IOException if an I/O error occurs
     */
    public void sync() throws IOException {
        _hashSet.sync();
    }

    /**
     * Closes the HashSetPersistent
     * @throws IOException if an I/O error occurred
     */
    public void close() throws IOException {
        _hashSet.close();
    }

    /**
     * Rebuild hash table.
     * @return true if successful
     * @throws IOException if an I/O error occurs
     */
    public boolean rebuild() throws IOException {
        return _hashSet.rebuild();
    }

    /**
     * Get hash-map status
     * @return the status of the underlying hash set
     * @throws IOException if an I/O error occurs
     */
    public int getStatus() throws IOException {
        return _hashSet.getStatus();
    }

    /**
     * Get the statistics of this map. 
     */
    @Override
    public CollectionStatistics getStatistics() {
        return _hashSet.getStatistics();
    }

    /**
     * Reset the statistics of this map.
     */
    @Override
    public void resetStatistics() {
        _hashSet.resetStatistics();
    }
    
    /**
     * <p>
     * Statistics
     * </p>
     */
    public static class Statistics extends HashSetPersistent.Statistics {
        @Override
        public String getLatestAdded(){
            // Only the key of a HashEntry is reported; any other recorded object gives null.
            return _added instanceof HashEntry ? ObjectUtil.toStringOrNull(((HashEntry)_added).getKey()) : null;
        }

        @Override
        public String getLatestHit(){
            return _hit instanceof HashEntry ? ObjectUtil.toStringOrNull(((HashEntry)_hit).getKey()) : null;
        }

        @Override
        public String getLatestRemoved(){
            return _removed instanceof HashEntry ? ObjectUtil.toStringOrNull(((HashEntry)_removed).getKey()) : null;
        }

        @Override
        public String getLatestMiss(){
            return _miss instanceof HashEntry ? ObjectUtil.toStringOrNull(((HashEntry)_miss).getKey()) : null;
        }
    }

    /**
     * Set class for the set of entries
     */
    private class MapEntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public boolean add(Entry<K, V> entry) {
            // Mappings can only be added through put.
            throw new UnsupportedOperationException("Add not allowed!");
        }

        @Override
        public boolean addAll(Collection<? extends Entry<K, V>> collection) {
            throw new UnsupportedOperationException("Add not allowed!");
        }

        @Override
        public boolean remove(Object object) {
            if (object instanceof Entry) {
                // A null key throws NullPointerException here.
                HashEntry<K, V> entry = new HashEntry((Entry) object);
                // The set removes by key alone; the contains check makes sure the value matches as
                // well.
                return contains(entry) && _hashSet.remove(entry);
            }
            return false;
        }

        @Override
        public boolean contains(Object object) {
            if (object instanceof Entry) {
                HashEntry<K, V> keyEntry = new HashEntry((Entry) object);
                HashEntry<K, V> entry = _hashSet.getWithoutStats(keyEntry);
                // The lookup matched on key only. This equals uses the MapEntry copy, not the
                // key-only HashEntry equality.
                return entry != null && entry.mapEntry().equals(object);
            }
            return false;
        }

        @Override
        public int size() {
            return _hashSet.size();
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return new Iterator<Entry<K, V>>() {
                Iterator<HashEntry<K, V>> _hashSetIterator = _hashSet.iterator();

                @Override
                public boolean hasNext() {
                    return _hashSetIterator.hasNext();
                }

                @Override
                public Entry<K, V> next() {
                    // Hands out an unmodifiable copy, so callers cannot change stored entries
                    // through setValue.
                    return _hashSetIterator.next().mapEntry();
                }

                @Override
                public void remove() {
                    _hashSetIterator.remove();
                }
            };
        }
    }

    /**
     * HashEntry is an internal light-weight class used for hash-map entries
     */
    private static class HashEntry<K, V> extends MapEntry<K, V> {
        /**
         * Null keys are rejected in every constructor, so every map operation refuses them.
         */
        public HashEntry(Entry<? extends K, ? extends V> entry) {
            this(entry.getKey(), entry.getValue());
        }

        public HashEntry(Object key) {
            this((K) key, null);
        }

        public HashEntry(K key, V value) {
            super(key, value);

            if (key == null) {
                throw new NullPointerException("Null keys not supported");
            }
        }

        @Override
        public V setValue(V value) {
            // Stored entries are never changed in place; a new value goes through put.
            throw new UnsupportedOperationException("Update not allowed!");
        }

        public Entry<K, V> mapEntry() {
            return CollectionUtil.unmodifiableMapEntry(new MapEntry<K, V>(this._key, this._value));
        }

        @Override
        public int hashCode() {
            // Hash and equality ignore the value, so one key maps to at most one stored entry.
            return ObjectUtil.hash(this._key);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MapEntry && ((MapEntry)o).getKey().equals(this._key);
        }
    }
}
