package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Same as the TimeoutCache, but with LRU for a maximum number of
 * elements.
 * <p>
 * Each element in the cache is either softly or strongly referenced.
 * The most recently used elements are held strongly, up to a
 * configurable maximum, and the remaining elements only keep a soft
 * reference to save memory space.
 * <p>
 * The age timeouts and the hard access timeout are forced to zero;
 * the soft access timeout may still be used.
 */
@PublicApi
public class LruTimeoutCache extends TimeoutCache {

    /**
     * Class logger easy to reference class name.
     */
    private static final String CLASS = LruTimeoutCache.class.getName();

    /** Actual logger. */
    private static final Logger logger = Logger.getLogger(CLASS);

    /** Max number of elements. Turned off by default. */
    private int lruMaxNumberOfElements;

    /** The max number of elements with strong references on. */
    private int lruMaxNumberOfStrongElements;

    /**
     * Set up an LruCache with sorted keys.
     * It is possible to call keySetCopy(Object Start, Object End) to get the sub set.
     */
    public LruTimeoutCache()
    {
        // Defaults to sorted keys, so keySetCopy, its range form and getKeys work; with unsorted
        // keys they throw UnsupportedOperationException.
        this(true);
    }


    /**
     * Set up an LruTimeoutCache. 
     *
     * @param sortedKeys true if the keys should be able to be sorted (by using a TreeSet)
     *        false if they need not be sorted (and use a HashSet instead).
     */
    public LruTimeoutCache(boolean sortedKeys) {
        // Replaces the map set up by TimeoutCache, so every later cast of cache to LruCache relies
        // on this line.
        cache = new LruCache(sortedKeys);
    }

    /**
     * Removes the entries whose soft references have been cleared.
     */
    protected void removeBroken() {
        final boolean trace = logger.isLoggable(Level.FINEST);

        logger.entering(CLASS, "removeBroken");
        try {
            TimeoutCache.SoftEntryReference broken;

            // Drains every reference the garbage collector has queued since the last call; an
            // empty queue leaves the cache untouched.
            while ((broken =
                (TimeoutCache.SoftEntryReference) brokenReferences.poll()) != null) {
                Object key = broken.getKey();
                // onlyGet is used so that a queued soft entry is not moved back to the strong
                // entries by this lookup.
                TimeoutCache.Entry entry =
                    (TimeoutCache.Entry) ((LruCache)cache).onlyGet(key);
                // The identity check stops a stale queued reference from removing a newer entry
                // stored later under the same key.
                if (entry != null &&
                        entry.getEntryReference() == broken) {
                    // Goes through LruCache.remove, which also drops the key from the key set.
                    cache.remove(key);
                    numGcRemovedSoft++;
                    softSize--;
                    if (trace)
                        logger.logp(Level.FINEST,
                            CLASS, "removeBroken",
                            "removed broken " +
                            key,
                            new Object[] {
                            new Integer(softSize),
                            new Integer(trueSoftSize())});
                }
            }
        } finally {
            logger.exiting(CLASS, "removeBroken");
        }
    }

    /**
     * From the interface from TimeoutCache.
     */
    public synchronized Set keySetCopy() {
        // Only valid for sorted keys; the copy is a shallow clone, so changing it does not change
        // the keys held by the cache.
        TreeSet k = (TreeSet) ((LruCache)cache).getSortedKeys();
        return (Set) k.clone();
    }

    /**
     * General tailMap/headSet/subSet.
     */
    public synchronized Set keySetCopy(Object Start, Object End) {
        // Start is inclusive and End exclusive, as for SortedSet.subSet; the result is a copy.
        return new TreeSet(((LruCache)cache).getSortedKeys().subSet(Start, End));
    }
    /**
     * Same as the keySetCopy but in List form.
     */
    public synchronized List getKeys() {
        return new ArrayList(((LruCache)cache).getSortedKeys());
    }

    /**
     * Returns the number of softly referenced entries.
     */
    protected synchronized int trueSoftSize() {
        // Counts the soft map itself, unlike the softSize counter kept by TimeoutCache.
        return ((LruCache)cache).softSize();
    }

    /**
     * Turn off as this is not to be used for LruTimeoutCache.
     */
    public synchronized void setHardAgeTimeout(long timeout) {
        // Any value given is ignored and zero is stored, which turns this timeout off.
        super.setHardAgeTimeout(0);
    }

    /**
     * Turn off as this is not to be used for LruTimeoutCache.
     */
    public synchronized void setSoftAgeTimeout(long timeout) {
        super.setSoftAgeTimeout(0);
    }

    /**
     * Turn off as this is not to be used for LruTimeoutCache.
     */
    public synchronized void setHardAccessTimeout(long timeout) {
        super.setHardAccessTimeout(0);
    }
    
    /**
     * Sets the maximum number of elements held in the Cache having a strong reference.
     * Each element in an LRU-cache is referenced either strongly or softly, depending on
     * the position in the LRU-list.
     * @param num The maximum number of strong elements held in the cache.
     * May be 0, meaning no limit.
     */
    public synchronized void setMaxNumberOfStrongElements( int num ) {
        // When a total limit is set, the strong limit must be strictly smaller: with a total of
        // 100, 100 is rejected and 99 is accepted.
        if ( (lruMaxNumberOfElements != 0) && (num >= lruMaxNumberOfElements) )
            throw new IllegalArgumentException(
                "MaxNumberOfStrongElements (" + num + ") can not be larger than " + 
                "MaxNumberOfElements (" + lruMaxNumberOfElements + ")" );

        lruMaxNumberOfStrongElements = num;
        // The base class limit is kept at zero; LruCache.removeEldestEntry enforces the limit
        // stored above instead.
        super.setMaxNumberOfStrongElements(0);
    }

    /**
     * Sets the maximum number of elements which is allowed in the cache.
     * Each element in an LRU-cache is referenced either strongly or softly, depending on
     * the position in the LRU-list.
     * @param num The maximum number of elements held in the cache.
     * May be 0, meaning no limit.
     */
    public synchronized void setMaxNumberOfElements( int num ) {
        // Mirrors the check in setMaxNumberOfStrongElements; zero always passes, as it means no
        // limit.
        if ( (lruMaxNumberOfStrongElements != 0) && (num <= lruMaxNumberOfStrongElements) )
            throw new IllegalArgumentException(
                "MaxNumberOflements (" + num + ") can not be smaller than " + 
                "MaxNumberOfStrongElements (" + lruMaxNumberOfStrongElements + ")" );
        lruMaxNumberOfElements = num;
        // As with the strong limit, only LruCache.removeEldestEntry enforces this value.
        super.setMaxNumberOfElements(0);
    }

    /**
     * Checks the timeouts of the entries, starting with the least recently
     * used, and moves the entries that have become soft to the soft map.
     */
    protected void checkTimeouts() {
        final boolean enter = logger.isLoggable(Level.FINER);
        final boolean trace = logger.isLoggable(Level.FINEST);

        if (enter)
            logger.entering(CLASS, "checkTimeouts",
                new Object[] {
                new Integer(size()),
                new Integer(trueSoftSize())});

        try
        {
            int sizeAfterCheck;
            int softSizeAfterCheck;

            // Values handed to the callback are captured inside this block, so the callback itself
            // runs without holding the cache lock.
            synchronized (this) {
                long currentTime = System.currentTimeMillis();
                long softAgeTimeoutTime = 0;
    
                // A timeout of zero leaves its cutoff at zero. For example, now 10000 with a soft
                // access timeout of 3000 gives a cutoff of 7000. Only the soft access timeout can
                // be non-zero here, since the setters force the others to zero.
                if (softAgeTimeout > 0)
                    softAgeTimeoutTime = currentTime - softAgeTimeout;
    
                long hardAgeTimeoutTime = 0;
    
                if (hardAgeTimeout > 0)
                    hardAgeTimeoutTime = currentTime - hardAgeTimeout;
    
                long softAccessTimeoutTime = 0;
    
                if (softAccessTimeout > 0)
                    softAccessTimeoutTime = currentTime - softAccessTimeout;
    
                long hardAccessTimeoutTime = 0;
    
                if (hardAccessTimeout > 0)
                    hardAccessTimeoutTime =
                        currentTime - hardAccessTimeout;
    
                // Broken entries are removed first so the scan below does not test entries whose
                // values are already gone.
                removeBroken();
                
                Set softened = new HashSet();

                // entrySet is not overridden by LruCache, so only strong entries are scanned. The
                // copy lets entries be removed from the cache inside the loop.
                List orderedComponents =
                    new ArrayList(cache.entrySet());
                // Access order lists the least recently used entry first, so the scan starts at
                // the least recently used entry.
                
                Iterator iter = orderedComponents.iterator();

                while (iter.hasNext()) {
                	try {
	                    Map.Entry e = (Map.Entry) iter.next();
	
	                    TimeoutCache.Entry entry = (TimeoutCache.Entry) e.getValue();
	
	                    if (!entry.checkTimeouts(softAgeTimeoutTime,
	                            hardAgeTimeoutTime,
	                            softAccessTimeoutTime,
	                            hardAccessTimeoutTime))
	                    {
	                        cache.remove(e.getKey());
	                        entry.afterRemove(false);
	                    }
	
	                    if (entry.isSoft()) {
	                        if (trace)
	                            logger.logp(Level.FINEST, CLASS, "checkTimeouts", "softening " + e.getKey(), 
	                                new Object[] {
	                                new Integer(softSize),
	                                new Integer(trueSoftSize())});
	                        softened.add(e.getKey());
	                    }
	                    else {
	                        // The scan stops at the first entry that is not soft; entries after it
	                        // are not checked in this round.
	                        break;
	                    }
                	}
                	catch (NoSuchElementException e)
                	{
                        continue;
                	}
                }
                
                // Softened keys are moved only after the scan, so the scan never sees an entry
                // that this round has just moved to the soft map.
                iter = softened.iterator();
                
                while (iter.hasNext()) {
                    Object key = iter.next();
                    Object value = cache.remove(key);
                    ((LruCache) cache).softPut(key, value);
                }
                
                numCheckLoops++;
                timeInCheckLoops += 
                    System.currentTimeMillis() - currentTime;
                
                // cache.size() counts strong and soft entries together.
                sizeAfterCheck = cache.size();
                softSizeAfterCheck = softSize;
            }
            
            if (checkLoopCallback != null) {
                checkLoopCallback.checkLoop(
                    sizeAfterCheck, softSizeAfterCheck);
            }
        }
        finally
        {
            if (enter)
                logger.exiting(CLASS, "checkTimeouts",
                    new Object[] {
                    new Integer(size()),
                    new Integer(trueSoftSize())});
        }
    }  
    
    /**
     * A stored cache put into an LRU context.
     */
    class LruCache extends LinkedHashMap {
        Map soft = new HashMap();

        /**
         * Holds all keys, both of the strong and of the soft entries.
         */
        Set cacheKeys;
        
        /**
         * Create a LruCache in access order.
         *
         * @param sortedKeys true if keys should be a TreeSet, false if a HashSet.
         */
        public LruCache(boolean sortedKeys) {
            // The third argument puts the map in access order, so both get and put move an entry
            // to the most recently used end.
            super(16, 0.75f, true);
            if (sortedKeys)
                cacheKeys = new TreeSet();
            else
                cacheKeys = new HashSet();
        }

        /**
         * This method is called by the LinkedHashMap after a put.
         * If the method return true the eldest entry is removed.
         */
        protected synchronized boolean removeEldestEntry(Map.Entry eldest) {
            final boolean enter = logger.isLoggable(Level.FINER);
            final boolean trace = logger.isLoggable(Level.FINEST);

            if (enter) 
                logger.entering(CLASS, "removeEldestEntry", eldest.getKey());

            boolean remove = false;

            try
            {
                // When the strong entries exceed their limit, the eldest is weakened and copied
                // into the soft map. Returning true makes LinkedHashMap drop it from the strong
                // entries.
                if (lruMaxNumberOfStrongElements > 0 &&
                    super.size() > lruMaxNumberOfStrongElements)
                {
                    if (trace) {
                        logger.logp(Level.FINEST, CLASS, "removeEldestEntry", 
                            "softening " + eldest.getKey());
                    }
                    TimeoutCache.Entry e = (TimeoutCache.Entry) eldest.getValue();
                    e.weaken();

                    soft.put(eldest.getKey(), eldest.getValue());

                    remove = true;
                }

                // Until LinkedHashMap removes it, the eldest is counted in both maps. With a
                // strong limit of 3, four strong entries and two soft gives 4 + 3 = 7, corrected
                // to 6.
                int size = size();

                if (remove) {
                    size--;
                }

                // At most one soft entry is evicted per put. HashMap iteration order is
                // unspecified, so it is not necessarily the oldest soft entry.
                if (lruMaxNumberOfElements > 0 && size > lruMaxNumberOfElements) {
                    Iterator iter = soft.entrySet().iterator();

                    if (iter.hasNext()) {
                        Map.Entry candidate = (Map.Entry) iter.next();
                        
                        if (trace) { 
                            logger.logp(Level.FINEST, CLASS, "removeEldestEntry", 
                                "removing " + candidate.getKey());
                        }

                        TimeoutCache.Entry entry = (TimeoutCache.Entry) candidate.getValue();

                        iter.remove();
                        
                        // Removing through the iterator bypasses remove(Object), so the key has to
                        // be dropped from the key set here.
                        cacheKeys.remove(candidate.getKey());

                        // Notify this entry that it's been removed.
                        if (entry != null) {
                            entry.afterRemove(true);
                        }
                    }
                }

                return remove;
                
            } finally {
                if (enter) 
                    logger.exiting(CLASS, "removeEldestEntry", 
                        new Object[] { 
                            Boolean.valueOf(remove),
                            new Integer(super.size()),
                            new Integer(soft.size())
                        });     
            }
        }

        
        /**
         * Needed to update the key set.
         */
        public synchronized Object put(Object key, Object value) {
            // Every key is recorded in cacheKeys, which holds both strong and soft keys.
            cacheKeys.add(key);
            // A soft entry that the key replaces is returned, so putAll can count it off softSize.
            Object softOld = soft.remove(key);
            Object old = super.put(key, value);
        	return old != null ? old : softOld;
        }
        
        /**
         * Puts an entry directly into the soft map.
         */
        public synchronized Object softPut(Object key, Object value) {
            cacheKeys.add(key);
        	return soft.put(key, value);        	
        }
        
        /**
         * Looks up a value without moving a soft entry back to the strong entries.
         */
        public synchronized Object onlyGet(Object key) {
        	Object value = super.get(key);
        	
        	if (value == null) {
        		value = soft.get(key);
        	}
        	
        	return value;
        }
        
        /**
         * This get may move a soft entry back to the strong entries when
         * its value is still available and it is no longer soft.
         */
        public synchronized Object get(Object key) {
            // When a soft entry's value is still there and the entry is no longer soft, the entry
            // is promoted. The put may in turn soften the current eldest strong entry.
            Object value = super.get(key);
            if (value == null) {
                value = soft.get(key);
                if (value != null) {
                    Object realValue = ((TimeoutCache.Entry)value).getValue(true);
                    if (realValue != null && (! ((TimeoutCache.Entry)value).isSoft())) {
                        soft.remove(key);
                        put(key, value);
                    }
                    
                    // A collected value is reported as absent, but the entry stays in the soft map
                    // until removeBroken sees its queued reference.
                    if (realValue == null) {
                        // The referenced value has been collected.
                        value = null;
                    }
                }
            }
            return value;
        }
        
        
        public synchronized Object remove(Object key) {
            // A key is held in only one of the two maps, so the soft map is only tried when the
            // strong map has no value.
            Object o = super.remove(key);
            if (o == null)
                o = soft.remove(key);
            
            cacheKeys.remove(key);
            
            return o;
        }
        
        public int size()
        {
            // Counts strong and soft entries; removeEldestEntry relies on this combined figure.
            return super.size() + soft.size();
        }
        
        public int softSize() {
            return soft.size();
        }
        /**
         * Returns the number of keys held.
         */
        public int keysSize() {
            return cacheKeys.size();
        }
        /**
         * Returns the set of all keys.
         */
        public Set getKeys()
        {
            // Returns the live set, not a copy.
            return cacheKeys;
        }
        public SortedSet getSortedKeys()
        {
        	if (! (cacheKeys instanceof SortedSet) )
        		throw new UnsupportedOperationException("Not sorted");
            return (SortedSet) cacheKeys;
        }        
        
        public synchronized void clear() {
            super.clear();
            
            soft.clear();
            
            cacheKeys.clear();
        }
    }

    
    public static void main(String[] args) {
        try {
            System.out.println("test2(sleep)");
            TimeoutCache test2cache = new LruTimeoutCache();
            // The override stores zero here, so this test runs with the hard access timeout off.
            test2cache.setHardAccessTimeout(10000);
            new TimeoutCache().test2(test2cache, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
