/*
 * Keeps key/value pairs in a size-limited LRUCache whose values are TimeoutEntry wrappers holding
 * an absolute expiry time, which each write computes as getCurrentTime() plus a relative timeout.
 * Expiry is checked lazily: get tests the entry it finds, and clean sweeps every entry. In both
 * cases an expired entry is counted and a clone of it goes to updateTimedoutEntry, and the entry
 * is then either stored again or removed, depending on whether that hook returns an entry. Entries
 * that the LRU limit pushes out are unwrapped and handed to onPushOut, and one Statistics object
 * is shared with the backing cache.
 */
package com.dorvavia.common.collections;

import com.dorvavia.common.lang.ObjectUtil;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An extension of the {@link LRUCache} that also supports timing out entries.
 */
public class LRUCacheTimeout<K, V> extends AbstractMap<K, V> implements
	StatisticsMap<K, V>, SizeLimitedMap<K, V>, TimeoutMap<K, V>, Serializable
{
    private static final long serialVersionUID = 5608278783704720073L;

    /**
     * These are argument values for enableTimeout; the constructors pass TIMEOUT_ENABLE, so a new
     * cache starts with timeout checking on.
     */
    public static final boolean TIMEOUT_ENABLE = true;

    public static final boolean TIMEOUT_DISABLE = false;

    /** Backing map using timeout entries. */
    private final LRUCache<K, TimeoutEntry<K, V>> _lruCache;

    /**
     * The backing LRUCache gets this same object in the constructor, so the LRU counters and the
     * timeout counters end up in one place.
     */
    private final Statistics _statistics;

    /**
     * It is created on the first entrySet call and then reused; being transient, it is rebuilt on
     * demand after deserialization.
     */
    private transient Set<Map.Entry<K, V>> _entrySet;

    /**
     * This is a relative timeout in the units of getCurrentTime (milliseconds by default), used by
     * put, putAll and EntryWrapper.setValue when the caller gives no timeout.
     */
    private long _defaultTimeout;

    private boolean _timeoutEnabled;

    public LRUCacheTimeout(int maxEntries, long defaultTimeout) {
        // This constructor uses a load factor of 0.75.
        this(maxEntries, 0.75f, defaultTimeout);
    }

    public LRUCacheTimeout(int maxEntries, float loadFactor, long defTimeout) {
        this(maxEntries, loadFactor, defTimeout, new Statistics());
    }

    public LRUCacheTimeout(int maxEntries, float loadFactor,
    	    long defaultTimeout, Statistics statistics)
    {
        _statistics = statistics;

        // The anonymous subclass overrides the backing cache's push-out hook, so the outer
        // onPushOut receives the plain value instead of the TimeoutEntry wrapper.
        _lruCache = new LRUCache<K, TimeoutEntry<K, V>>(maxEntries,
        	loadFactor, statistics)
        {
            private static final long serialVersionUID = -7831962604675217066L;

            /** Forwards the unwrapped entry to the outer onPushOut */
            @Override
            public void onPushOut(Map.Entry<K, TimeoutEntry<K, V>> entry) {
        	TimeoutEntry<K, V> timeoutEntry = entry.getValue();

        	// A null wrapper gives a null value rather than failing.
        	V value = (timeoutEntry != null) ? timeoutEntry.getValue()
        		: null;

        	Map.Entry<K, V> unwrappedEntry = new MapEntry<K, V>(entry
        		.getKey(), value);

        	LRUCacheTimeout.this.onPushOut(CollectionUtil
        		.unmodifiableMapEntry(unwrappedEntry));
            }
        };

        // Both setters also copy their value into the shared statistics, so they must run after
        // _statistics is assigned.
        setDefaultTimeout(defaultTimeout);
        enableTimeout(TIMEOUT_ENABLE);
    }

    public int getMaxSize() {
        return _lruCache.getMaxSize();
    }

    public void setMaxSize(int maxEntries) {
        _lruCache.setMaxSize(maxEntries);
    }

    /**
     * Call back for subclasses that dont want to integrate using the
     * {@link #updateTimedoutEntry(TimeoutEntry)}. Note that this method is
     * called on the same thread that requested the operation so the caller will
     * block in this call until a call to the function returns.
     */
    public void onPushOut(Map.Entry<K, V> entry) {
    }

    public void putAll(Map<? extends K, ? extends V> map) {
        putAll(map, _defaultTimeout);
    }

    public V put(K key, V value) {
        return put(key, value, _defaultTimeout);
    }

    /**
     * The value is returned only if the entry is present and not expired. With timeout enabled, an
     * entry whose timeout time is strictly before now is counted and given to updateTimedoutEntry.
     * Example: a put at time 1000 with timeout 500 stores 1500, so get at 1500 still returns the
     * value, while get at 1501 times it out; with the default hook the entry is then removed and
     * null is returned.
     */
    public V get(Object key) {
        TimeoutEntry<K, V> entry = _lruCache.get(key);

        if (entry != null) {
            if (_timeoutEnabled && (entry.getTimeoutTime() < getCurrentTime())) {
        	_statistics._timedoutEntries.incrementAndGet();

        	// Note: Timeout is called on a clone of the entry
        	entry = updateTimedoutEntry(entry.clone());

        	if (entry != null) {
        	    // The returned entry is stored with whatever timeout time it carries, so unless
        	    // that time is later than now, the next get times it out again.
        	    _statistics._refreshedEntries.incrementAndGet();

        	    // Refresh
        	    _lruCache.put(entry.getKey(), entry);
        	} else {
        	    // An expired entry with no replacement is dropped, and because entry is now null,
        	    // the method returns null.
        	    _lruCache.remove(key);
        	}
            }
        }

        return (entry != null) ? entry.getValue() : null;
    }

    public void clear() {
        _lruCache.clear();
    }

    public Set<Map.Entry<K, V>> entrySet() {
        Set<Map.Entry<K, V>> es = _entrySet;
        return (es != null ? es : (_entrySet = new EntrySetWrapper()));
    }

    /**
     * size, keySet, isEmpty and containsKey read the backing cache directly, so they still count
     * and report expired entries that neither get nor clean has reached yet.
     */
    public int size() {
        return _lruCache.size();
    }

    /**
     * The stored value is returned even if its entry has already expired, because no timeout check
     * is made here.
     */
    public V remove(Object key) {
        TimeoutEntry<K, V> entry = _lruCache.remove(key);

        return (entry != null) ? entry.getValue() : null;
    }

    public Set<K> keySet() {
        return _lruCache.keySet();
    }

    public boolean isEmpty() {
        return _lruCache.isEmpty();
    }

    public boolean containsKey(Object key) {
        return _lruCache.containsKey(key);
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        // Comparing entry sets runs EntrySetWrapper.contains, which calls get, so an equality
        // check can time out and remove entries as a side effect.
        return ((o instanceof Map) && entrySet().equals(
        	((Map<?, ?>) o).entrySet()));
    }

    public int hashCode() {
        return this.entrySet().hashCode();
    }

    /** Retrieve the "current" application time */
    protected long getCurrentTime() {
        // Every expiry time written and every expiry check reads the clock through this method, so
        // an override changes both consistently.
        return System.currentTimeMillis();
    }

    /**
     * Similar to {@link #putAll(Map)} but lets you specify the timeout time for
     * each element explicitly. This timeout time will be used during write.
     * <p>
     * The put operation from this class also updates the timeout time using the
     * default timeout.
     */
    public void putAll(Map<? extends K, ? extends V> map, long timeout) {
        // Each entry's expiry is computed at its own put call, so entries in one batch can get
        // slightly different times.
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet())
            put(entry.getKey(), entry.getValue(), timeout);
    }

    /**
     * Similar to {@link #put(Object, Object)} but lets you override the
     * timeout time. This timeout time will be used during write.
     * <p>
     * The put operation from this class also updates the timeout time using the
     * default timeout.
     */
    public V put(K key, V value, long timeout) {
        // The new wrapper replaces any existing entry for the key, including that entry's expiry
        // time.
        TimeoutEntry<K, V> e = new TimeoutEntry<K, V>(key, value,
                getTimeoutTime(timeout));

        e = _lruCache.put(key, e); // Invokes onPushOut()

        // Returns the value from the replaced wrapper, or null if there was none; an expired
        // previous value is still returned.
        return (e != null) ? e.getValue() : null;
    }

    /**
     * Returns the previous setting, and mirrors the new one into the statistics so that statistics
     * readers see it.
     */
    public boolean enableTimeout(boolean timeout) {
        boolean oldTimeoutEnabled = _timeoutEnabled;

        _timeoutEnabled = timeout;
        _statistics._timeoutEnabled = _timeoutEnabled;

        return oldTimeoutEnabled;
    }

    public boolean isTimeoutEnabled() {
        return _timeoutEnabled;
    }

    /** Note: Timeout relative to current time */
    public long setDefaultTimeout(long defaultTimeout) {
        // A new default affects only later writes; stored entries keep the absolute time they were
        // given.
        long oldTimeout = _defaultTimeout;

        _defaultTimeout = defaultTimeout;
        _statistics._defaultTimeout.set(_defaultTimeout);

        return oldTimeout;
    }

    /** Specific to the timeout cache solution */
    protected long getTimeoutTime(long timeout) {
        // A relative timeout near Long.MAX_VALUE overflows to a negative absolute time, which is
        // already in the past.
        return getCurrentTime() + timeout;
    }

    /**
     * This default hook returns null, so every expired entry is removed; an override that returns
     * an entry has that entry stored in place of the expired one.
     */
    public TimeoutEntry<K, V> updateTimedoutEntry(TimeoutEntry<K, V> timedout) {
        return null;
    }

    /**
     * Applies the same expiry rule as get to every entry in one pass, and does nothing while
     * timeout is disabled; expired entries without a replacement are removed through the iterator.
     */
    public void clean() {
        if (_timeoutEnabled) {
            // The clock is read once, so every entry in this sweep is compared against the same
            // cut-off time.
            long ctm = getCurrentTime();

            Iterator<Map.Entry<K, TimeoutEntry<K, V>>> iterator = _lruCache
                    .entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<K, TimeoutEntry<K, V>> entry = iterator.next();

                TimeoutEntry<K, V> te = entry.getValue();

                if (te.getTimeoutTime() < ctm) {
                    _statistics._timedoutEntries.incrementAndGet();

                    te = updateTimedoutEntry(te.clone());

                    if (te != null) {
                        _statistics._refreshedEntries.incrementAndGet();

                        _lruCache.put(entry.getKey(), te);
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public CollectionStatistics getStatistics() {
        return _statistics;
    }

    public void resetStatistics() {
        _statistics.reset();
    }

    /**
     * Returns the same object as getStatistics, but keeps the wider Statistics type.
     */
    public Statistics getTimeoutLRUStatistics() {
        return _statistics;
    }

    /**
     * Extensions to the existing statistics supplied in the abstract LRU class.
     */
    public static class Statistics extends AbstractLinkedHashMap.Statistics {
        /**
         * The outer class writes these fields directly, since a nested class grants it private
         * access. This counter counts expired entries that get or clean finds, whether they are
         * refreshed or removed.
         */
        private AtomicLong _timedoutEntries = new AtomicLong();

        /**
         * Counts only the expired entries that updateTimedoutEntry replaced with a non-null entry.
         */
        private AtomicLong _refreshedEntries = new AtomicLong();

        private AtomicLong _defaultTimeout = new AtomicLong();

        private boolean _timeoutEnabled;

        public long getTimedoutEntries() {
            return _timedoutEntries.get();
        }

        public long getRefreshedEntries() {
            return _refreshedEntries.get();
        }

        public boolean isTimeoutEnabled() {
            return _timeoutEnabled;
        }

        public long getDefaultTimeoutTime() {
            return _defaultTimeout.get();
        }
    }

    /**
     * Presents the backing entries with their values unwrapped. size and clear go straight to the
     * backing cache, while contains goes through the outer get and so applies the timeout check.
     */
    private class EntrySetWrapper extends AbstractSet<Map.Entry<K, V>> {
        public Iterator<Map.Entry<K, V>> iterator() {
            return new EntryIterator();
        }

        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry))
                return false;

            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;

            // Because this uses get, an expired entry can be removed here and then reported as
            // absent.
            return ObjectUtil.equals(get(e.getKey()), e.getValue());
        }

        public boolean remove(Object o) {
            if (contains(o)) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                // The entry is removed by key only after contains has confirmed that the value
                // matches.
                _lruCache.remove(e.getKey());
                return true;
            } else
                return false;
        }

        public int size() {
            return _lruCache.size();
        }

        public void clear() {
            _lruCache.clear();
        }

        private class EntryIterator implements Iterator<Map.Entry<K, V>> {
            private Iterator<Map.Entry<K, TimeoutEntry<K, V>>> _iterator;

            public EntryIterator() {
        	_iterator = _lruCache.entrySet().iterator();
            }

            public boolean hasNext() {
        	return _iterator.hasNext();
            }

            public Map.Entry<K, V> next() {
        	return new EntryWrapper(_iterator.next());
            }

            public void remove() {
        	_iterator.remove();
            }
        }

        private class EntryWrapper extends
        	AbstractMapEntryWrapper<K, V>
        {
            private final Map.Entry<K, TimeoutEntry<K, V>> _entry;

            public EntryWrapper(Map.Entry<K, TimeoutEntry<K, V>> entry) {
        	_entry = entry;
            }

            public K getKey() {
        	return _entry.getKey();
            }

            public V getValue() {
        	TimeoutEntry<K, V> entry = _entry.getValue();
        	return (entry != null) ? entry.getValue() : null;
            }

            /**
             * Replacing a value through an iterated entry also resets its expiry to now plus the
             * default timeout.
             */
            public V setValue(V newValue) {
        	TimeoutEntry<K, V> newEntry = new TimeoutEntry<K, V>(
        		getKey(), newValue,
        		getTimeoutTime(_defaultTimeout));

        	TimeoutEntry<K, V> oldEntry = _entry.setValue(newEntry);

        	return (oldEntry != null) ? oldEntry.getValue() : null;
            }
        }
    }
}
