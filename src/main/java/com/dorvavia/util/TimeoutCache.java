package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.RepeatingTimerEvent;
import com.dorvavia.util.impl.Timer;
import com.dorvavia.util.impl.WeakRefRunnable;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A cache-like map for caching resources of any kind.
 * Timeouts can be set for soft and hard retention of objects.
 * This class is a good choice for small (<10000 objects), slowly
 * changing maps (i.e. no hotspots) where you want to avoid deadlock
 * problems caused with synchronization or expect too many read or
 * write locks on a reader/writer lock. If not, ConcurrentHashMap may
 * suffice. 
 */
@PublicApi
public class TimeoutCache {

    private static final String CLASS = TimeoutCache.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * One minute, in milliseconds.
     */
    public static final long DEFAULT_CHECK_INTERVAL = 60000L; 
    
    /**
     * A Timer used to invoke checkTimeouts for various repeat intervals (which
     * can be set separately for each object). By default the check interval
     * is set to DEFAULT_CHECK_INTERVAL ms.
     *
     * The checkTimer is started when this class is loaded, and stopped when
     * stopCheckTimer is called. After that, no new TimeoutCache can be created.
     */
    protected static Timer checkTimer = new Timer();
    
    /**
     * Stops the checkTimer and sets it to null.
     */
    public static synchronized void stopCheckTimer() 
    {
	// Once this is null, the constructor refuses to build new caches.
	if (checkTimer != null) {
	    checkTimer.stop();
	    checkTimer = null;
	}
    }

    /**
     * The cached objects, mapping each key to an Entry. An Entry holds its
     * value either strongly or through a soft reference, so softened
     * elements may be gc:ed and are then removed from the map the next time
     * the broken references are processed.
     */
    protected Map cache;
    
    /**
     * When a reference is enqueued in brokenReferences, and a get or put is called,
     * the broken references are removed by referring back to cache. This means
     * that a single get may return null even though a put was performed (and no 
     * removes were made). 
     */
    protected ReferenceQueue brokenReferences;
    
    /**
     * Timeouts can be separately set for soft and strong retention of objects.
     * Soft retention means that the cache elements may be garbage collected if
     * a strong reference is no longer kept by the client which put the object
     * into this cache. Soft retention timeouts however are not enforced by the
     * gc, but by the timeout checker, which only will look for elements that 
     * satisfy the soft timeout requirements if the hard timeout requirements
     * haven't been reached. Note that "soft timeout" does
     * <em>not</em> mean "weak reference".
     */
    protected long softAgeTimeout, hardAgeTimeout, softAccessTimeout, hardAccessTimeout;

    /**
     * maxNumberOfStrongElements is the target number of elements
     * that we want to keep in a hard state. If a put is performed 
     * and the number of strong elements is >= maxNumberOfStrongElements, the obj is soft'ed.
     */
    protected int maxNumberOfStrongElements, maxNumberOfElements;

    /**
     * The interval between checks for timeouts. This can be changed for each
     * object.
     */
    protected volatile long checkInterval;

    /**
     * The timer event that checks for timeouts. Is set to checkInterval
     * for each object. The timeout checker is given the runnable
     * wrapped in a WeakRefRunnable; the runnable just delegates to
     * checkTimeouts.
     */
    protected RepeatingTimerEvent timeoutChecker;

    /**
     * The object that gets called for each state change.
     */
    protected StateChangeCallbacks stateChangeCallbacks;

    /**
     * The object that gets called at end each check loop.
     */
    protected CheckLoopCallback checkLoopCallback;

    /**
     * Initializes an empty TimeoutCache backed by a HashMap.
     */
    public TimeoutCache() {
	this(new HashMap());
    }

    /**
     * Initializes an TimeoutCache with the indicated Map instance, which is
     * used directly as the backing map. The map should
     * be empty, since elements already in it cannot be a part of
     * restrictions set by calls to this API.
     */
    public TimeoutCache(Map initialMap) {
        // The timer check and field read are not under the class lock that stopCheckTimer takes.
        if (checkTimer == null) {
            throw new IllegalStateException(
                "Trying to create a new TimeoutCache "+
                "after checkTimer has been stopped");
        }
        
	cache = initialMap;
	brokenReferences = new ReferenceQueue();
	softAgeTimeout = -1L;
	hardAgeTimeout = -1L;
	softAccessTimeout = -1L;
	hardAccessTimeout = -1L;
	// Limits apply only when positive, so the default 0 means unlimited, the same as -1. The same
	// holds for the -1 timeouts above.
	maxNumberOfStrongElements = 0;
	maxNumberOfElements = 0;
	checkInterval = DEFAULT_CHECK_INTERVAL;
	stateChangeCallbacks = null;	
	checkLoopCallback = null;
	
	// An inner class that just delegates to checkTimeouts.
	// The timer only sees it through a WeakRefRunnable.
        checkTimeoutsRunnable = new Runnable() {
                public void run() {
                    checkTimeouts();
                }
            };

	// The event is built on the shared static timer, so all caches share its thread, each with its
	// own interval.
	timeoutChecker = new RepeatingTimerEvent(checkInterval, checkTimer, new WeakRefRunnable(checkTimeoutsRunnable));
	
	// internal statistics
	softSize = 0;
	numPutAdded = 0;
	numPutReplaced = 0;
	numRemoveHits = 0;
	numGetHits = 0;
	numGetMisses = 0;
	numGcRemovedSoft = 0;
	numHardTimeoutRemovedStrong = 0;
	numPutReplacedSoft = 0;
	numCheckLoops = 0;
        timeInCheckLoops = 0;
    }

    // The runnable handed (weakly) to the timeout checker.
    protected Runnable checkTimeoutsRunnable;

    /**
     * Set interval to zero, so that the timeout checker stops
     * running for this cache.
     */
    protected void finalize() {
	timeoutChecker.setInterval(0);
    }

    /**
     * A callback class for getting feedback of elements being weakened,
     * resurrected or removed. The methods are empty by default; override
     * only the methods for the cases of interest.
     */
    public static class StateChangeCallbacks {
	public void weakenedElement(Object val) {
	}
	public void resurrectedElement(Object val) {
	}
	public void removedElement(Object val) {
	}
    }

    /**
     * Sets the object that will get state change call backs. 
     * Only one change callback can be defined at any time.
     * Can also be used to set the callbacks to null, 
     * returns previous callback.
     */
    public synchronized StateChangeCallbacks setStateChangeCallbacks(StateChangeCallbacks callbacks) {
	StateChangeCallbacks previous = stateChangeCallbacks;
	stateChangeCallbacks = callbacks;
	return previous;
    }

    /**
     * A callback interface for getting feedback after the timeout
     * check loop.
     */
    public interface CheckLoopCallback {
	public void checkLoop(int size, int softSize);
    }

    /**
     * Sets the object that will get callbacks after the timeout
     * check loop. 
     * Only one check loop callback can be defined at any time.
     * Can also be used to set the check loop callbacks to null, 
     * returns previous callback.
     */
    public synchronized CheckLoopCallback setCheckLoopCallback(CheckLoopCallback callback) {
	CheckLoopCallback previous = checkLoopCallback;
	checkLoopCallback = callback;
	return previous;
    }

    /**
     * Sets the soft age timeout, after which an element is softened.
     * -1L means no limit.
     */
    public synchronized void setSoftAgeTimeout(long timeout) { softAgeTimeout = timeout; }

    /**
     * Returns the current softAgeTimeout.
     */
    public synchronized long getSoftAgeTimeout() { return softAgeTimeout; }

    /**
     * Sets the hard age timeout (i.e. the timeout by which old objects are removed
     * regardless of what kind of activity that occurs). -1L means no limit.
     */
    public synchronized void setHardAgeTimeout(long timeout) { hardAgeTimeout = timeout; }
    
    /**
     * Returns the current hardAgeTimeout.
     */
    public synchronized long getHardAgeTimeout() { return hardAgeTimeout; }

    /**
     * Sets the soft timeout between actual accesses. This will only make the
     * objects soft, it will not (necessarily) kill
     * the objects until a harder timeout is reached or all strong references
     * to an object has been removed. -1L means no limit.
     */
    public synchronized void setSoftAccessTimeout(long timeout) { softAccessTimeout = timeout; }
    
    /**
     * Returns the current softAccessTimeout.
     */
    public synchronized long getSoftAccessTimeout() { return softAccessTimeout; }

    /**
     * Sets the hard timeout between actual accesses. This will kill the objects
     * when reached (at least the strong
     * references, i.e. there may still be references to the object after the timeout),
     * -1L means no limit. Hard timeouts should usually be set much longer than
     * soft timeouts.
     */
    public synchronized void setHardAccessTimeout(long timeout) { hardAccessTimeout = timeout; }
    
    /**
     * Returns the current hardAccessTimeout.
     */
    public synchronized long getHardAccessTimeout() { return hardAccessTimeout; }


    /**
     * Sets the maximum number of elements allowed to be strongly referred to
     * at any point in time. -1 means no limit.
     */
    public synchronized void setMaxNumberOfStrongElements(int num) { maxNumberOfStrongElements = num; }
    
    /**
     * Returns maxNumberOfStrongElements.
     */
    public synchronized int getMaxNumberOfStrongElements() { return maxNumberOfStrongElements; }
    
    /**
     * Sets the maximum number of elements (i.e. strong and soft together) kept by
     * the cache. -1 means no limit. If put() is called with a new key and
     * maxNumberOfElements elements are already contained in the cache, the put()
     * call will return false immediately without performing the put operation.
     */
    public synchronized void setMaxNumberOfElements(int num) { maxNumberOfElements = num; }

    /**
     * Returns maxNumberOfElements.
     */
    public synchronized int getMaxNumberOfElements() { return maxNumberOfElements; }
    
    /**
     * Sets the interval used for checking for timed-out objects. It is not guaranteed
     * that the cache will be checked directly after the interval has passed, it
     * may be checked "some time" afterwards.
     */
    public synchronized void setCheckInterval(long interval) { checkInterval = interval; 
                                                               // Passing the interval on to the event makes the
                                                               // change take effect on the already scheduled
                                                               // checker, not only on the field.
                                                               timeoutChecker.setInterval(interval); }

    /**
     * Returns the interval used for checking for timed-out objects.
     */
    public synchronized long getCheckInterval() { return checkInterval; }
    
    /**
     * Puts an entity in the cache, using the indicated key. Only keys for which
     * equals and hashCode always return the same value during the lifetime of 
     * the object may be used. If the key is null, an IllegalArgumentException
     * will be thrown. The same thing goes for values.
     *
     * return true if a new entry was added, false if an old obj with the same
     * key was replaced or the cache is full
     */
    public synchronized boolean put(Object id, Object val) 
	throws IllegalArgumentException
    {
	return put(id, val, false);
    }

    /**
     * Puts an entity in the cache, optionally adding it as a soft reference.
     */
    public synchronized boolean put(Object id, Object val, boolean softAdd) 
	throws IllegalArgumentException
    {
	boolean enter = logger.isLoggable(Level.FINER);
	if (enter) logger.entering(CLASS, "put", new Object[] { id, Boolean.valueOf(softAdd) });
	try {
	    // Broken references are drained before the argument checks, so this happens even when the
	    // call then throws.
	    removeBroken();
	    
	    boolean insert = true;
	    
	    if (id == null) throw new IllegalArgumentException("null key");
	    if (val == null) throw new IllegalArgumentException("null value");
	    
	    Entry entry = (Entry)cache.get(id);
	    
	    if (entry != null) {
		entry.setValue(val);
		insert = false;
		numPutReplaced++;
	    }
	    else {
		// A limit of 0 or below means unbounded. With a limit of 3 and 3 entries, a new key
		// returns false and nothing is stored. Replacing an existing key is still allowed when the
		// cache is full.
		if (maxNumberOfElements <= 0 || cache.size() < maxNumberOfElements) {
		    entry = new Entry(id, val);
		    cache.put(id, entry);
		    numPutAdded++;
		}
		else {
		    return false;
		}
	    }
	    
	    // The strong count is size minus softSize, taken after the store, so it includes the entry
	    // just written. With a limit of 2 and one strong entry before the put, the count is 2 and
	    // the new entry is stored soft. A replaced entry was made strong by setValue and is
	    // counted the same way.
	    if (softAdd || (maxNumberOfStrongElements > 0 && cache.size() - softSize >= maxNumberOfStrongElements)) {
		entry.weaken();
	    }
	    
	    return insert;
	} finally {
	    if (enter) logger.exiting(CLASS, "put");
	}
    }

    /**
     * Puts a set of objects mapped in another map into this cache.
     */
    public synchronized void putAll(Map elts) {
	// Entries are stored strong and replace existing ones directly. The element limits and statistics
	// are not applied on this path; softSize drops when a soft entry is replaced.
	removeBroken();
	
	Iterator iter = elts.keySet().iterator();
	while (iter.hasNext()) {
	    Object key = iter.next();
	    Object value = elts.get(key);
	    if (key != null && value != null) {
		// Entries with a null key or value are skipped silently, unlike put, which throws.
		Entry old = (Entry)cache.put(key, new Entry(key, value));
		if (old != null && old.isSoft()) softSize--;
	    }
	}
    }

    
    /**
     * Returns the value associated with the indicated key, which is null
     * if there is no object with the key in the cache.
     * 
     * <strong>
     * Note that a get resets the soft usage time stamp.
     * </strong>
     */
    public synchronized Object get(Object id)
	throws IllegalArgumentException
    {
	return get(id, true);
    }
    
    /**
     * Returns the value associated with the indicated key, which is null
     * if there is no object with the key in the cache. Does <em>not</em>
     * do an additional "touch" of the objects. 
     * 
     * @returns the object with the indicated id in the cache, or null if no such object exists
     */
    public synchronized Object peek(Object id)
	throws IllegalArgumentException
    {
	return get(id, false);
    }

    /**
     * Returns the value associated with the indicated key, or null
     * if there is no object with the key in the cache.
     * @param updateLastAccessTime Whether to "touch" the object, i.e. reset the soft access timeout.
     * @returns the object with the indicated id in the cache, or null if no such object exists
     */
    protected synchronized Object get(Object id, boolean updateLastAccessTime)
	throws IllegalArgumentException
    {
	boolean enter = logger.isLoggable(Level.FINER);
	if (enter) logger.entering(CLASS, "get", new Object[] { id, Boolean.valueOf(updateLastAccessTime) });
	try {
	    removeBroken();
	    
	    if (id == null) throw new IllegalArgumentException("null key");
	    Entry entry = (Entry)cache.get(id);
	    if (entry != null) {
		long currentTime = System.currentTimeMillis();

		long hardAgeTimeoutTime = 0;
		// A timeout of 0 or -1 leaves the threshold at 0, meaning no limit. With hardAgeTimeout
		// 30000 and now 100000, the threshold is 70000, and an entry written at 60000 has expired.
		if (hardAgeTimeout > 0) hardAgeTimeoutTime = currentTime - hardAgeTimeout;

		long hardAccessTimeoutTime = 0;
		if (hardAccessTimeout > 0) hardAccessTimeoutTime = currentTime - hardAccessTimeout;

		// The soft thresholds are passed as 0, so a get never softens an entry; it only applies
		// the hard limits. Entry times are wall-clock milliseconds and always exceed 0, so a
		// threshold of 0 never matches.
		if (entry.checkTimeouts(0, hardAgeTimeoutTime, 0, hardAccessTimeoutTime)) {
		    numGetHits++;
		    // With updateLastAccessTime false, the access time stays as it was and a soft value is
		    // not made strong.
		    return entry.getValue(updateLastAccessTime);
		}
		else {
		    numGetMisses++;
		    cache.remove(id);
		    // The expired entry is already out of the map. If it still held its value strongly,
		    // that value is returned here once more and removedElement fires; a soft entry yields
		    // null.
		    return entry.afterRemove(false);
		}
	    } else {
		numGetMisses++;
		return null;
	    }
	} finally {
	    if (enter) logger.exiting(CLASS, "get");
	}
    }

    /**
     * Removes the object with the indicated id from the cache (if any),
     * returns object if any.
     */
    public synchronized Object remove(Object key)
	throws IllegalArgumentException
    {
	removeBroken();
	
	if (key == null) throw new IllegalArgumentException("null key");
	
	Entry entry = (Entry)cache.remove(key);
	if (entry != null) {
	    return entry.afterRemove(true);
	}
	else {
	    return null;
	}
    }

    /**
     * Clears the cache. All objects will go.
     */
    public synchronized void clear() {
	cache.clear();
	// softSize is reset because every entry, soft or strong, is dropped. No callbacks fire and the
	// statistics keep their values.
	softSize = 0;
    }

    /**
     * Returns true if cache.size() == 0.
     */
    public synchronized boolean isEmpty() {
	return (cache.size() == 0);
    }

    /**
     * Returns a copy of all keys in the cache as a HashSet. Keys are strong references,
     * just like any other object that has a strong reference (is not softened). Note 
     * that the set only will contain elements that were in the cache when the cache
     * was locked.
     */
    public synchronized Set keySetCopy() {
	// The copy is taken under the cache lock, so it is a stable snapshot even while the timer
	// thread removes entries.
	HashSet result = new HashSet(cache.size());
	Iterator iter = cache.keySet().iterator();
	while (iter.hasNext()) {
	    result.add(iter.next());
	}
	return result;
    }
    
    /**
     * Returns a copy of all keys in the cache from the "from" to the "to" key. 
     * Only works if the underlying map is a SortedMap, e.g. 
     * a TreeMap. Keys are strong references, just like any other object 
     * that has a strong reference (is not softened). Note 
     * that the set only will contain elements that were in the cache when the cache
     * was locked.
     */
    public synchronized Set keySetCopy(Object from, Object to) {
	if (!(cache instanceof SortedMap)) {
	    throw new UnsupportedOperationException("Not sorted");
	}
	SortedMap theCache = (SortedMap)cache;
	
	HashSet result = new HashSet();
	// Per SortedMap, from is inclusive and to exclusive. Keys that do not compare with the map's
	// ordering make subMap throw.
	Iterator iter = theCache.subMap(from, to).keySet().iterator();
	while (iter.hasNext()) {
	    result.add(iter.next());
	}
	return result;
    }

    /**
     * Returns the number of elements currently held by the cache, either
     * as strong or as soft references.
     */
    public synchronized int size() {
	return cache.size();
    }

    /**
     * Returns the number of soft references currently kept by the cache.
     * This is an estimate that can be reduced on the next 
     * TimeoutCache call, e.g. because of gc. For example, don't write code calling
     * put, then read softSize and then check that it has increased.
     */
    public synchronized int softSize() {
	return softSize;
    }

    /**
     * Calculates the soft size, i.e. the number of soft references
     * among the elements in the cache. Currently, this is not used
     * automatically by the cache, since it will take too long times
     * (linear to size).
     */
    protected synchronized int trueSoftSize() {
	// This walks every entry, so it costs time linear in size. It is used only for tracing and
	// tests, to check the running softSize.
	int softCount = 0;
	
	Iterator entries = cache.values().iterator();
	while (entries.hasNext()) {
	    Entry entry = (Entry)entries.next();
	    if (entry.isSoft()) {
		softCount++;
	    }
	}
	return softCount;
    }

    
    public synchronized int getNumberOfAdds() { return numPutAdded; }
    public synchronized int getNumberOfReplaces() { return numPutReplaced; }
    public synchronized int getNumberOfRemoves() { return numRemoveHits; }
    public synchronized int getNumberOfHits() { return numGetHits; }
    public synchronized int getNumberOfMisses() { return numGetMisses; }
    public synchronized int getNumberOfRemovedSoft() { return numGcRemovedSoft; }
    protected synchronized int getNumberOfReplacedSoft() { return numPutReplacedSoft; }
    protected synchronized int getNumberOfHardTimeoutRemovedStrong() { return numHardTimeoutRemovedStrong; }
    public synchronized int getNumberOfCheckLoops() { return numCheckLoops; }
    public synchronized long getTimeInCheckLoops() { return timeInCheckLoops; }
    /**
     * softSize is not reset, because it is cache state, not a statistic.
     */
    public synchronized void resetStatistics() {
	numCheckLoops = 0;
	numPutReplacedSoft = 0;
	numHardTimeoutRemovedStrong = 0;
	numGcRemovedSoft = 0;
	numGetMisses = 0;
	numGetHits = 0;
	numRemoveHits = 0;
	numPutReplaced = 0;
	numPutAdded = 0;
        timeInCheckLoops = 0;
    }

    /**
     * Returns a string listing with current soft and hard sizes and number of hits and misses.
     */
    public synchronized String getStatistics() {
	return ("size/soft=" + size() + '/' + softSize() +
		", hits=" + numGetHits +
		", misses=" + numGetMisses +
		", removedSoft=" + numGcRemovedSoft);
    }

    /**
     * Removes the entries whose soft references have been enqueued by the gc.
     */
    protected void removeBroken() {
	// Callers all hold the cache lock, and this method takes none itself. It must run before any
	// size is read, so that entries whose soft values were collected are no longer counted.
	boolean trace = logger.isLoggable(Level.FINEST);
	logger.entering(CLASS, "removeBroken");
	try {
	    SoftEntryReference broken;
	    while ((broken = (SoftEntryReference)brokenReferences.poll()) != null) {
		Object key = broken.getKey();
		Entry entry = (Entry)cache.get(key);
		// only remove if the entry still holds this very reference
		if (entry != null && entry.getEntryReference() == broken) {
		    cache.remove(key);
		    numGcRemovedSoft++;
		    softSize--;
		    if (trace) {
			logger.logp(Level.FINEST, CLASS, "removeBroken", "removed broken " + key,
				    new Object[] { Integer.valueOf(softSize), Integer.valueOf(trueSoftSize()) });
		    }
		}
	    }
	} finally {
	    logger.exiting(CLASS, "removeBroken");
	}
    }

    /**
     * Called by the timeout checker. Removes elements past a hard timeout,
     * softens elements past a soft timeout, and then notifies the check
     * loop callback (outside the lock).
     */
    protected void checkTimeouts() {
	boolean trace = logger.isLoggable(Level.FINEST);
	logger.entering(CLASS, "checkTimeouts");
	try {
	    int sizeAfterCheck;
	    int softSizeAfterCheck;
	    synchronized (this) {
		long currentTime = System.currentTimeMillis();

		// All four thresholds are computed once from a single clock reading, so every entry in one
		// pass is judged against the same instant.
		long softAgeTimeoutTime = 0;
		if (softAgeTimeout > 0) softAgeTimeoutTime = currentTime - softAgeTimeout;

		long hardAgeTimeoutTime = 0;
		if (hardAgeTimeout > 0) hardAgeTimeoutTime = currentTime - hardAgeTimeout;

		long softAccessTimeoutTime = 0;
		if (softAccessTimeout > 0) softAccessTimeoutTime = currentTime - softAccessTimeout;

		long hardAccessTimeoutTime = 0;
		if (hardAccessTimeout > 0) hardAccessTimeoutTime = currentTime - hardAccessTimeout;

		removeBroken();

		Iterator iter = cache.keySet().iterator();
		while (iter.hasNext()) {
		    try {
			Object key = iter.next();
			Entry entry = (Entry)cache.get(key);
			if (!entry.checkTimeouts(softAgeTimeoutTime, hardAgeTimeoutTime,
						 softAccessTimeoutTime, hardAccessTimeoutTime)) {
			    // Removal goes through the iterator, because removing through the map while
			    // iterating its key set would break the iteration. weaken() changes only the
			    // entry, not the map, so it is allowed inside the loop.
			    iter.remove();
			    entry.afterRemove(false);
			    if (trace) {
				logger.logp(Level.FINEST, CLASS, "checkTimeouts", "removing timed out key " + key,
					    new Object[] { Integer.valueOf(softSize), Integer.valueOf(trueSoftSize()) });
			    }
			}
		    } catch (NoSuchElementException e) {
		    }
		}
		numCheckLoops++;
		// This is the duration of the pass in milliseconds, summed over all passes.
		timeInCheckLoops += System.currentTimeMillis() - currentTime;
		// Size and softSize are captured inside the lock, so the callback receives a consistent
		// pair even though it runs after the lock is released.
		sizeAfterCheck = cache.size();
		softSizeAfterCheck = softSize;
	    }
	    // The callback runs without the cache lock, so it can call into this cache without holding
	    // the lock while the timer thread waits.
	    if (checkLoopCallback != null) {
		checkLoopCallback.checkLoop(sizeAfterCheck, softSizeAfterCheck);
	    }
	} finally {
	    logger.exiting(CLASS, "checkTimeouts");
	}
    }

    /**
     * Internal class for checked and timestamped soft references.
     */
    protected class Entry {
	protected long lastWriteTime, lastAccessTime;
	protected Object key;
	protected Object val;	// when non-null, we are a strong reference, otherwise a soft reference
	protected SoftEntryReference entryReference;
	
	Entry(Object key, Object val) {
	    this.key = key;
	    setValue(val);
	}
	
	Object getKey() { return key; }

	/**
	 * Resets access and write time, and sets val as a strong value. 
	 */
	void setValue(Object val) {
	    logger.entering(CLASS, "setValue");
	    try {
		// Write and access time both restart, so a replaced value gets fresh age and idle
		// timeouts.
		lastWriteTime = lastAccessTime = System.currentTimeMillis();
		
		// drop any soft reference
		this.val = val;
		// The constructor calls this with no reference yet, so softSize drops only when a soft
		// entry gets a new value.
		if (entryReference != null) {
		    entryReference = null;
		    softSize--;
		    if (logger.isLoggable(Level.FINEST)) {
			logger.logp(Level.FINEST, CLASS, "setValue", "set hard",
				new Object[] { Integer.valueOf(softSize), Integer.valueOf(trueSoftSize()) });
		    }
		    numPutReplacedSoft++;
		}
	    } finally {
		logger.exiting(CLASS, "setValue");
	    }
	}
	
	/**
	 * Returns the value, resurrecting a soft value to a strong one if
	 * updateLastAccessTime is true and the strong limit allows it.
	 */
    Object getValue(boolean updateLastAccessTime) {
	    boolean enter = logger.isLoggable(Level.FINER);
	    boolean trace = logger.isLoggable(Level.FINEST);
	    if (enter) logger.entering(CLASS, "getValue", new Object[] { Boolean.valueOf(updateLastAccessTime), getKey() });
	    try {
		if (updateLastAccessTime) lastAccessTime = System.currentTimeMillis();
		
		// A strong entry returns at once; the soft-reference handling below applies only to
		// entries weakened earlier.
		if (val != null) return val;
		if (entryReference != null) {
		    Object value = entryReference.get();
		    if (value == null) {
                        // The referent was collected but its reference may not be queued yet, so
                        // the entry is dropped here rather than left for removeBroken. Callers run
                        // inside a synchronized cache method, so the map is not being iterated.
                        cache.remove(key);
                        softSize--;
                        if (trace) {
                            logger.logp(Level.FINEST, CLASS, "getValue", "soft ref gc:ed " + getKey(),
                                        new Object[] { Integer.valueOf(softSize), Integer.valueOf(trueSoftSize()) });
                        }
                        numGcRemovedSoft++;
                    }
		    // Resurrection uses the strong count before this entry turns strong. With a limit of
		    // 5000 and 4999 strong entries, it turns strong and the count reaches 5000; at 5000 it
		    // stays soft but its value is still returned.
		    if (updateLastAccessTime && value != null &&
			(maxNumberOfStrongElements <= 0 || cache.size() - softSize < maxNumberOfStrongElements)) {
			// resurrect
			val = value;
			entryReference = null;
			softSize--;
			if (trace) {
			    logger.logp(Level.FINEST, CLASS, "getValue", "resurect " + getKey(),
					new Object[] { Integer.valueOf(softSize), Integer.valueOf(trueSoftSize()) });
			}
			// The callback runs while the cache lock is held.
			if (stateChangeCallbacks != null) stateChangeCallbacks.resurrectedElement(val);
		    }
		    return value;
		}
		return null;
	    } finally {
		if (enter) logger.exiting(CLASS, "getValue");
	    }
	}
	
	SoftEntryReference getEntryReference() { return entryReference; }
	boolean isSoft() { return (entryReference != null); }
	
	/**
	 * Performs timeout checks for both soft and strong references.
	 * First, checks hard timeouts and returns false if one is reached.
	 * Otherwise, weakens a strong entry past a soft timeout
	 * and returns true.
	 */
	boolean checkTimeouts(long softAgeTimeoutTime, long hardAgeTimeoutTime,
			      long softAccessTimeoutTime, long hardAccessTimeoutTime)
	{
	    // check hard timeouts
	    if (lastWriteTime < hardAgeTimeoutTime || lastAccessTime < hardAccessTimeoutTime) {
		return false;
	    }
	    
	    // no hard timeout reached, check for soft
	    if (val != null) {	// only check if strong reference
		if (lastWriteTime < softAgeTimeoutTime || lastAccessTime < softAccessTimeoutTime) {
		    weaken();
		}
	    }
	    return true;
	}
	
	/**
	 * Makes the entry weak, if not already weak. This method just
	 * makes sure that there is a soft reference, it <em>does not </em>
	 * check for timeouts. If already weak, does nothing. 
	 */
	void weaken() {
	    boolean enter = logger.isLoggable(Level.FINER);
	    boolean trace = logger.isLoggable(Level.FINEST);
	    if (enter) logger.entering(CLASS, "weaken", getKey());
	    try {
		if (!isSoft()) {
		    // The reference is registered with brokenReferences, so once the collector clears it,
		    // removeBroken can find the entry by the key stored in the reference.
		    entryReference = new SoftEntryReference(key, val, brokenReferences);
		    // The callback is called before val is cleared, so it still receives the value, and it
		    // runs under the cache lock.
		    if (stateChangeCallbacks != null) stateChangeCallbacks.weakenedElement(val);
		
		    val = null;
		    softSize++;
		    if (trace) {
			logger.logp(Level.FINEST, CLASS, "weaken", "Weaken soft " + softSize + "/" + trueSoftSize());
		    }
		}
	    } finally {
		if (enter) logger.exiting(CLASS, "weaken");
	    }
	}

	/**
	 * This method is called after an object has been removed from the map, and returns
	 * the strong value being removed, or null if the entry was soft.
         * @param isExplicitRemove true if remove was caused because of explicit remove request.
         *  false if remove was caused because of timeout.
	 */
	Object afterRemove(boolean isExplicitRemove) {
	    boolean enter = logger.isLoggable(Level.FINER);
	    boolean trace = logger.isLoggable(Level.FINEST);
	    if (enter) logger.entering(CLASS, "afterRemove", Boolean.valueOf(isExplicitRemove));
	    try {
		if (val != null) {
                    if (isExplicitRemove) {
                        numRemoveHits++;
                    }
                    else {
                        numHardTimeoutRemovedStrong++;
                        if (stateChangeCallbacks != null) stateChangeCallbacks.removedElement(val);
                    }
		}
		else {
		    // A soft entry counts as a soft removal even on an explicit remove, and returns null
		    // even if its referent is still reachable. Only strong entries raise numRemoveHits or
		    // numHardTimeoutRemovedStrong.
		    softSize--;
		    if (trace) {
			logger.logp(Level.FINEST, CLASS, "afterRemove", "removing softened " + getKey(),
				    new Object[] { Integer.valueOf(softSize), Integer.valueOf(trueSoftSize()) });
		    }
		    numGcRemovedSoft++;
		}
		return val;
	    } finally {
		logger.exiting(CLASS, "afterRemove");
	    }
	}
    }

    /**
     * The soft reference class used for objects in the cache.
     * The cache key is kept in the reference so that broken references
     * can be mapped back to their cache entry. 
     */
    protected class SoftEntryReference extends SoftReference {
	protected Object key;
	SoftEntryReference(Object key, Object value, ReferenceQueue queue) {
	    super(value, queue);
	    this.key = key;
	}

	public Object getKey() { return key; }
    }

    protected int softSize, numPutAdded, numPutReplaced, numRemoveHits, numGetHits, numGetMisses, numGcRemovedSoft,
	numHardTimeoutRemovedStrong,
	numPutReplacedSoft, // soft object replaced with strong one
	numCheckLoops;
    protected long timeInCheckLoops;
    
    protected void test1() {
	TimeoutCache cache = new TimeoutCache();
	// Idle entries are softened after 10 s, checked every second.
	cache.setSoftAccessTimeout(10000L);
	cache.setCheckInterval(1000L);
	cache.setStateChangeCallbacks(new StateChangeCallbacks() {
                public void weakenedElement(Object val) {
                    X x = (X)val;
                    System.out.println("weakened: " + x.x);
                }
                public void resurrectedElement(Object val) {
                    X x = (X)val;
                    System.out.println("resurrected: " + x.x);
                }
                public void removedElement(Object val) {
                    X x = (X)val;
                    System.out.println("removed: " + x.x);
                }
            });

	cache.put("1", new X(1));
	cache.put("2", new X(2));
	cache.put("3", new X(3));

	printX(cache, "1");
	printX(cache, "2");
	printX(cache, "3");

	System.out.println("sleeping...");
	sleep(5000L);

	printX(cache, "1");

	System.out.println("sleeping...");
	// Ends about 12 s after the puts. "2" and "3" have been idle past the 10 s soft timeout and
	// should be soft, so reading "2" resurrects it. "1" was read at 5 s and is still strong.
	sleep(7000L);

	printX(cache, "2");

	// The large array adds memory pressure before gc, giving the collector a reason to clear soft
	// references. Neither allocation nor System.gc guarantees this.
	Object[] objs = new Object[1024*1024];

	System.out.println("gc...");
	System.gc();
	
	printX(cache, "1");
	printX(cache, "2");
	printX(cache, "3");
	
	System.out.println("sleeping...");
	sleep(5000L);

	objs = new Object[1024*1024];
	System.out.println("gc...");
	System.gc();
	
	printX(cache, "1");
	printX(cache, "2");
	printX(cache, "3");
    }

    protected void printX(TimeoutCache cache, String name) {
	X x = (X)cache.get(name);
	if (x != null) {
	    System.out.println(name + "=" + x.x);
	} else {
	    System.out.println(name + "=null");
	}
    }

    protected class X {
	int x;
	X(int x) { this.x = x; }
	public void finalize() {
	    System.out.println("finalizing " + x);
	}
    }

    volatile int vNumWeakened = 0;
    volatile int vNumResurrected = 0;
    volatile int	vNumHardTimeoutRemovedStrong = 0;

    TimeoutCache test2cache;

    protected void test2(TimeoutCache cache, boolean doSleep) {
	test2cache = cache;

	int num = 1000;
	int inc = 10;
	int setSize = 100000;
	int maxNumberOfStrongElements = 5000;
	test2cache.setSoftAccessTimeout(5000L);
	test2cache.setHardAgeTimeout(30000L);
	test2cache.setCheckInterval(500L);
	test2cache.setMaxNumberOfStrongElements(maxNumberOfStrongElements);
	test2cache.setStateChangeCallbacks(new StateChangeCallbacks() {
                public void weakenedElement(Object val) {
                    synchronized (test2cache) {
                        vNumWeakened++;
                    }
                }
                public void resurrectedElement(Object val) {
                    synchronized (test2cache) {
                        vNumResurrected++;
                    }
                }
                public void removedElement(Object val) {
                    synchronized (test2cache) {
                        vNumHardTimeoutRemovedStrong++;
                    }
                }
            });

	Random random = new Random();
	Runtime runtime = Runtime.getRuntime();
	
	int cLastSize = 0;
	int cLastSoftSize = 0;

	int totalSize = 0;
	int totalSoftSize = 0;
	
	while (true) {
	    int added = 0;
	    int replaced = 0;
	    int removed = 0;
	    
	    for (int i = 0; i < num; i++) {
		// Keys follow a normal curve with mean 50000 and spread 12500, so a middle band of keys is
		// reused often. Values are clamped to 0..99999.
		int ir = (int)(setSize/2 + setSize/8*random.nextGaussian());
		if (ir < 0) ir = 0;
		else if (ir >= setSize) ir = setSize - 1;
		Integer r = Integer.valueOf(ir);
		// Of every five operations, one is a put, one a remove, and three a get that puts on a
		// miss.
		switch (i % 5) {
		case 0: {
		    if (test2cache.put(r, new Object[256]))
			added++;
		    else
			replaced++;
		} break;
		case 1: if (test2cache.remove(r) != null) removed++; break;
		default: if (test2cache.get(r) == null) {
		    test2cache.put(r, new Object[256]);
		    added++;
		} break;
		}
	    }
	    
	    int cSize, cSoftSize, cTrueSoftSize, cHits, cMisses, cCheckLoops;
            long cCheckTime;
	    int cNumAdded, cNumReplaced, cNumRemoved, 
		cNumGcRemovedSoft, 
		cNumReplacedSoft, // soft object replaced with strong one
		cNumHardTimeoutRemovedStrong, 
		cNumWeakened, cNumResurrected, 
		myNumHardTimeoutRemovedStrong;
	    
	    // The snapshot and the counter reset share the lock the callbacks take, so no weaken or
	    // resurrect count falls between reading and clearing.
	    synchronized (test2cache) {
		cSize = test2cache.size();
		cSoftSize = test2cache.softSize();
		cTrueSoftSize = test2cache.trueSoftSize();
		cHits = test2cache.getNumberOfHits();
		cMisses = test2cache.getNumberOfMisses();
		cCheckLoops = test2cache.getNumberOfCheckLoops();
                cCheckTime = test2cache.getTimeInCheckLoops();
		cNumAdded = test2cache.getNumberOfAdds();
		cNumReplaced = test2cache.getNumberOfReplaces();
		cNumRemoved = test2cache.getNumberOfRemoves();
		cNumGcRemovedSoft = test2cache.getNumberOfRemovedSoft();
		cNumReplacedSoft = test2cache.getNumberOfReplacedSoft();
		cNumHardTimeoutRemovedStrong = test2cache.getNumberOfHardTimeoutRemovedStrong();
		cNumWeakened = vNumWeakened;
		cNumResurrected = vNumResurrected;
		myNumHardTimeoutRemovedStrong = vNumHardTimeoutRemovedStrong;
		vNumWeakened = 0;
		vNumResurrected = 0;
		vNumHardTimeoutRemovedStrong = 0;
		test2cache.resetStatistics();
	    }
	    
	    int hitPercent = 0;
	    if (cHits > 0 || cMisses > 0) {
		// The guard avoids dividing by zero when a round made no gets.
		hitPercent = 100*cHits/(cHits + cMisses);
	    }
	    
	    System.out.println("" + 
			       cNumAdded + '/' + cNumReplaced + '/' + cNumRemoved + ' ' + 
			       cSize + '=' + (cSize - cTrueSoftSize) + '+' + cTrueSoftSize + ", " +
			       hitPercent + "% hits, " + 
			       "weakd/resurd/rmsoft/rpsoft/rmhard=" + cNumWeakened + '/' + cNumResurrected + '/' + cNumGcRemovedSoft + '/' +  
			       cNumReplacedSoft + '/' + 
			       cNumHardTimeoutRemovedStrong + ", " + 
			       "chk/avt=" + cCheckLoops + '/' + ((cCheckLoops > 0) ? Long.toString(cCheckTime / cCheckLoops) : "-"));
	    
            if (cNumAdded != added) System.out.println("### cNumAdded != " + added);
            if (cNumReplaced != replaced) System.out.println("### cNumReplaced != " + replaced);
            if (cNumRemoved != removed) System.out.println("### cNumRemoved != " + removed);
            if (cNumHardTimeoutRemovedStrong != myNumHardTimeoutRemovedStrong) 
                System.out.println("### cNumHardTimeoutRemovedStrong != " + myNumHardTimeoutRemovedStrong);
	    // Reports when the strong count exceeds the configured limit.
	    if (cSize - cSoftSize > maxNumberOfStrongElements) 
		System.out.println("### cSize - cSoftSize > " + maxNumberOfStrongElements + " (" + (cSize - cSoftSize) + ')');
            
            // Size change per round is adds minus explicit removes, soft removals and strong
            // timeout removals. A mismatch with the observed size means a counter was missed.
            int sizeIncr = cNumAdded - cNumRemoved - cNumGcRemovedSoft - cNumHardTimeoutRemovedStrong;
            int expectedSize = cLastSize + sizeIncr;
            if (cSize != expectedSize) {
                System.out.println("### cSize != " + expectedSize + " (" + (cSize - expectedSize) + ")");
            }
	    totalSize +=  sizeIncr;
	    if (cSize != totalSize) {
		System.out.println("#   cSize != " + totalSize + " (" + (cSize - totalSize) + ")");
	    }
	    
            if (cSoftSize != cTrueSoftSize)
		System.out.println("### cSoftSize != " + cTrueSoftSize + "( " + cSoftSize + ')');
	    
	    // softSize change is weakenings minus resurrections, collected or removed soft entries,
	    // and soft entries replaced by strong values.
	    int softSizeIncr = cNumWeakened - cNumResurrected - cNumGcRemovedSoft - cNumReplacedSoft;
	    int expectedSoftSize = cLastSoftSize + softSizeIncr;
	    if (cSoftSize != expectedSoftSize) {
		System.out.println("### cSoftSize != " + expectedSoftSize + " (" + (cSoftSize - expectedSoftSize) + ")");
	    }
	    totalSoftSize += softSizeIncr;
	    if (cSoftSize != totalSoftSize) {
		System.out.println("#   cSoftSize != " + totalSoftSize + " (" + (cSoftSize - totalSoftSize) + ")");
	    }
	    
	    cLastSize = cSize;
	    cLastSoftSize = cSoftSize;
	    
	    if (doSleep) sleep(1000L);
	}
    }

    protected void test3() {
	Vector caches = new Vector();
	
	// Builds a million caches, each with its own timer event on the shared timer.
	for (int i = 0; i < 1000; i++) {
	    System.out.println(i);
	    for (int j = 0; j < 1000; j++) {
		caches.addElement(new TimeoutCache());
	    }
	}
    }

    protected void sleep(long ms) {
	try {
	    Thread.sleep(ms);
	} catch (InterruptedException e) {
	}
    }
    
    protected static void test4() {
	int count = 0;
	while (true) {
	    count++;
	    if ((count % 1000) == 0) System.out.println(count);
	    // Each cache becomes unreachable at once, while its event is rescheduled to 100 ms on the
	    // shared timer.
	    TimeoutCache tc = new TimeoutCache();
	    tc.setCheckInterval(100);
	}
    }
    
    public static void main(String[] args) {
	try {
	    // The number of arguments, not their values, selects the test.
	    if (args.length == 0) {
		System.out.println("test1()");
		new TimeoutCache().test1();
	    } else if (args.length == 1) {
		System.out.println("test2(sleep)");
		new TimeoutCache().test2(new TimeoutCache(), true);
	    } else if (args.length == 2) {
		System.out.println("test2(noSleep)");
		new TimeoutCache().test2(new TimeoutCache(), false);
	    } else if (args.length == 3) {
		System.out.println("test3()");
		new TimeoutCache().test3();
	    } else {
		System.out.println("test4()");
		test4();
	    }
	} catch (Throwable e) {
	    e.printStackTrace();
	}
    }
}
