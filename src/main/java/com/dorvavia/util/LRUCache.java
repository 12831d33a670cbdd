package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * LRUCache is not very precise.
 *
 * Cache that keeps maxEntries, removing the Least Recently Used element. Maintains a queue
 * that stores the entries. Each accessed element is given an "extra life" in the queue, so
 * that it is less likely to be removed. Elements that has not been accessed for a while will
 * eventually get removed.
 * <br>
 * This implementation use weak references to keep entries that might still be available after
 * they have been removed from the queue. The size of the Hashtable plus the number of weak 
 * references can thus be used to ensure the cache garbage collected.
 * @see LRUCacheHolder
 */
@PublicApi
public class LRUCache implements Cache {

    /**
     * Create a new cache. LRU with replacement.
     * @param maxEntries_ the maximum number of entries that is stored in the cache.
     * @see Cache
     */
    public LRUCache(int maxEntries_) {
        // A negative size is clamped to 0. With 0, internalInsert stores nothing, so every lookup
        // misses.
        if (maxEntries_ < 0) {
            maxEntries_ = 0;
        }

        this.maxEntries = maxEntries_;
        // A new entry starts with life 1. Repeated access can raise it to at most 5.
        holderStartCnt = 1;
        maxCnt = 5;
        // Creates the Hashtable.
        this.hashtable =
            new Hashtable((Math.max(Math.min(maxEntries_, 101), 1)));
        // Creates the Queue with entry holders.
        queue = new LRUCacheHolder[maxEntries_];
        // Start inserting at the first entry.
        inIndex = 0;

        // init weak references
        weakRefs = new HashMap();
        // When the collector clears an evicted value, its WeakEntryRef is enqueued here.
        // removeBroken drains the queue.
        brokenReferences = new ReferenceQueue();
    }

    /**
     * Insert an element.
     * Use synchronized access for thread safety when
     * using insert and remove.
     * @param key the key of the element.
     * @param value the value.
     * @return 1 if there was an element with same
     * key, 0 otherwise.
     */
    public synchronized int insert(Object key, Object value) {

        // A key that is present only as a weak reference is put back into the queue here. It then
        // counts as existing, so insert returns 1 without replacing the value.
        LRUCacheHolder cacheHolder = getHolder(key, true);
        if (cacheHolder != null) {
            return 1;
        } else {
            internalInsert(key, value);
        }
        return 0;
    }

    /**
     * Change the value of an element. The life of the element will be increased.
     * If no element exists, one is created.
     * @param key the key of the element.
     * @param value the new value.
     */
    public synchronized void put(Object key, Object value) {
        // Resurrects a weakly held entry before overwriting its value, the same as insert.
        LRUCacheHolder cacheHolder = getHolder(key, true);

        if (cacheHolder == null) {
            internalInsert(key, value);
        } else {
            cacheHolder.value = value;
            incCnt(cacheHolder);
            cacheHolder.touch();
        }
    }

    /**
     * Callers must hold this cache's monitor. This method is reached only from synchronized
     * methods or the synchronized block in getHolder.
     */
    protected LRUCacheHolder internalInsert(Object key, Object value) {
        // Create a cache holder for this entry.
        LRUCacheHolder cacheHolder =
            new LRUCacheHolder(key, value, holderStartCnt);
        
        // With maxEntries 0, the holder is returned but never stored.
        if (maxEntries > 0) {
            removeBroken();
            // Find a position to store the cacheholder in.
            LRUCacheHolder out = null;
            while (true) {
                // Clock sweep: each occupied slot passed over loses one life. The first empty
                // slot, removed slot (key null), or slot reaching life 0 is reused. A slot at life
                // 5 survives four passes and is taken on the fifth. steps counts every slot
                // visited, across all inserts.
                steps++;
                if (inIndex >= maxEntries) {
                    inIndex = 0;
                }
                out = queue[inIndex];
                // If null or a removed item is found, then
                // we use that position.
                if (out == null || out.key == null) {
                    break;
                }
                // Otherwise, we see if we can replace it.
                decCnt(out);
                if (out.cnt == 0) {
                    break;
                } else {
                    inIndex++;
                }
            }
            // If there is an entry to be removed, remove it
            if (out != null && out.key != null) {
                // The evicted value stays reachable through weakRefs until the collector clears
                // it. The queue slot itself is overwritten below.
                hashtable.remove(out.key);
                // add weak reference
                weakRefs.put(out.key, new WeakEntryRef(out.key, out.value, brokenReferences));
            }
            // Add the new entry.
            queue[inIndex] = cacheHolder;
            // Increase inindex.
            inIndex++;
            hashtable.put(key, cacheHolder);
        }
        return cacheHolder;
    }

    // Increases the life of an entry.
    protected void incCnt(LRUCacheHolder cacheHolder) {
        // The cap keeps a frequently used entry from outliving more than maxCnt sweeps without
        // access.
        cacheHolder.cnt++;
        if (cacheHolder.cnt > maxCnt) {
            cacheHolder.cnt = maxCnt;
        }
    }

    // Decreases the life of an entry
    protected void decCnt(LRUCacheHolder cacheHolder) {
        cacheHolder.cnt--;
        if (cacheHolder.cnt < 0) {
            cacheHolder.cnt = 0;
        }
    }

    /**
     * Get the value of an element. Will get the value if the element exists
     * (return the value), otherwise return null.
     * Use synchronized access when using remove.
     * @param key the element's key.
     */
    public Object get(Object key) {
        // This method is not synchronized. The hash table path and incCnt/touch run without the
        // cache lock; only the weak-reference path in getHolder takes it.
        LRUCacheHolder cacheHolder = getHolder(key, true);
        if (cacheHolder != null) {
            incCnt(cacheHolder);
            cacheHolder.touch();
            return cacheHolder.value;
        } else {
            return null;
        }
    }

    /**
     * Get the value of an element without changing its life or access time
     * and without resurrecting it into the cache.
     * @param key the element's key.
     */
    public Object getSilent(Object key) {
        // On a weak hit, this builds a detached holder. Changes to that holder do not reach the
        // cache.
        LRUCacheHolder cacheHolder = getHolder(key, false);
        if (cacheHolder != null) {
            return cacheHolder.value;
        }
        return null;
    }

    /**
     * Get the CacheHolder of an element.
     * @param key the element's key.
     */
    public LRUCacheHolder getHolder(Object key) {
        return getHolder(key, true);
    }

    /**
     * Find the CacheHolder of an element
     * @param key the key to the element.
     * @param resurrect if true, an element found among the weak references is
     * inserted into the cache again. Otherwise the cache is left unchanged.
     */
    protected LRUCacheHolder getHolder(Object key, boolean resurrect) {
        
        // Try the hash table first
        Object entry = hashtable.get(key);
        // This read runs without the cache lock. Hashtable synchronizes each call on its own.
        if (entry != null) {
            LRUCacheHolder cacheHolder = (LRUCacheHolder) entry;
            return cacheHolder;
        }
        
        synchronized (this) {
            // Okay, if here, then there was no element with
            // that key in the hash table.
            if (resurrect) {
                // remove entry as we gonna resurrect it.
                entry = weakRefs.remove(key);
            } else {
                entry = weakRefs.get(key);
            }
            if (entry != null) {
                WeakEntryRef ref = (WeakEntryRef) entry;
                Object value = ref.get();
                // A null value means the collector cleared it. Without resurrect, the stale
                // weakRefs entry stays until removeBroken runs.
                if (value != null) {
                	LRUCacheHolder holder;
                	if (resurrect) {
                        // insert again in the "real" cache if resurrecting
                        holder = internalInsert(key, value);
                	}
                	else {
                		holder = new LRUCacheHolder(key, value, holderStartCnt);
                	}
                    return holder;
                }
            }
            return null;
        }
    }

    /**
     * Remove an element.
     * Use synchronized access when using remove.
     * @param key the key of the element to be removed.

     */
    public synchronized void remove(Object key) {
        removeBroken();
        Object entry = hashtable.remove(key);
        if (entry != null) {
            LRUCacheHolder cacheHolder = (LRUCacheHolder) entry;
            // A null key marks the slot as free for internalInsert's sweep, so the queue needs no
            // shifting. Nulling the value releases it.
            cacheHolder.key = null;
            cacheHolder.value = null;
        }
        // The weak copy is dropped as well, so a removed key cannot be resurrected.
        weakRefs.remove(key);
    }
    
    /**
     * Remove all elements older than age.
     * @param age if the elements has not been touched for age millis, 
     * then it is removed. the touch time is incremeted on each put, get, and
     * getHolder.
     */
    public void removeOlderThan(long age) {
        // age is in milliseconds. Entries last touched before now minus age are removed. This loop
        // is unsynchronized; each remove call takes the lock.
        long oldest = System.currentTimeMillis() - age;
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] != null && queue[i].key != null && queue[i].getLastAccessTime() < oldest)
                remove(queue[i].key);
        }
    }
    

    // Return an enumeration over the strong references and
	// not the weak
    /**
     * @return an enumaration of all the active elements.
     */
    public Enumeration keys() {
    	// Covers only hash table entries. Weakly held keys are left out.
    	return hashtable.keys();
    }

    // NOTE: The following method might require significant resources to
    // perform properly. It must iterate through all cache entries.
    /**
     * Returns the keys of the directly accessible region as well as the keys
     * of the weakly referenced entries that have not yet been cleared.
     * @return an iterator over all the keys in the cache.
     */
    public synchronized Iterator allKeys() {
        // clean up if anything was removed
        removeBroken();

        // A snapshot of both regions. A key present in both appears once.
        HashSet h = new HashSet();
        h.addAll(hashtable.keySet()); 
        h.addAll(weakRefs.keySet());
        return h.iterator();
    }
    
    /**
     * the current size of the directly accessible region. 
     */
    public int currentSize() {
        return hashtable.size();
    }

    /**
     * 
     * @return number of entries where the value object still may exist in memory afterwards. if
     * this gets to big the cache may keep live elements for a long time after they have been
     * removed from the regular cache.
     */
    public int weakSize() {
        return weakRefs.size();
    }

    /**
     * @return the maximum size of the directly accessible region.
     */
    public int maxSize() {
        return maxEntries;
    }

    
    /**
     * @return the internal queue, mostly in a debugging purpose.
     */
    public LRUCacheHolder[] getQueue() {
        // This is the live array, not a copy. Writes to it change the cache.
        return queue;
    }

    protected void removeBroken()
    {
        // clean up if anything was removed
        WeakEntryRef brokenRef;
        // Removes map entries whose values have been collected. This runs before inserting,
        // removing and listing all keys, so weakSize does not count them.
        while ((brokenRef = (WeakEntryRef) brokenReferences.poll()) != null)
        {
            weakRefs.remove(brokenRef.getKey());
        }
    }

    // The life count a new entry starts with.
    protected final int holderStartCnt;

    // The upper limit for the life count of an entry.
    protected final int maxCnt;
    
    // The maximum number of entries stored in this cache.
    protected final int maxEntries;

    // The hashtable.
    protected Hashtable hashtable;

    // The index in the queue for inserting entries.
    protected int inIndex;

    // The queue of entries.
    protected LRUCacheHolder[] queue;
    
    // weak references to entries evicted from the queue
    protected ReferenceQueue brokenReferences;
    protected HashMap weakRefs;
    

	/**
	 * Holds the key strongly and the value weakly. The key is still needed to find the map entry
	 * after the value has been cleared.
	 */
	protected class WeakEntryRef extends WeakReference
	{
		protected Object key;
	
		WeakEntryRef(Object key, Object value, ReferenceQueue referenceQueue)
		{
			super(value,referenceQueue);
			this.key = key;
		}
		
		public Object getKey()
		{
			return key;
		}
	}

    // The number of steps taken looking for elements to
    // replace.
    public int steps = 0;

}
