package com.dorvavia.render.cache;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A synchronized generic cache which also presents some statistical data. <p>
 * 
 * SyncCache wraps an underlying Cache (using its TTL support if it is a TimedCache) and stores
 * each value with a soft and a hard TTL.
 * This SyncCache class implements a "synchronized" get() method that will block until a 
 * value becomes available after a "miss", ie a null is returned from get() to one calling thread 
 * (the "rendering thread") and all other threads will block until the rendering thread provides 
 * the actual value to be cached by calling put(). Then, each blocked threads will get the value 
 * that was cached. <p>
 * 
 * The put and get methods follows these rules:
 * <ul>
 * put() 
 * <li> The behaviour of calling <code>put(key, value)</code> equals <code>put(key, value, defaultSoftTTL, defaultHardTTL)</code>.
 * <li> The behaviour of calling <code>put(key, value, x)</code> equals <code>put(key, value, x, x*10)</code>.
 * <li> Calling <code>put(key, value, 0, 0)</code> yields a cacheItem that is always in hardTimeout status, which can be used to mark an item as invalid.
 * 
 * get()
 *   <li> get() will never return a value in case the cacheItem is in hardTimeout; the calling thread either becomes the rendering thread (and gets null) or waits for the rendering thread, failing with a SyncCacheNotUpdatedException if no valid value is available afterwards.
 *   <li> get() will return immediately with the cached value that is not yet in softTimeout, or that is in softTimeout but not in hardTimeout while another thread is "rendering".
 * </ul>
 */

public class SyncCache implements TimedCache
{
    /**
     * Holds one entry per key that a thread has claimed for rendering; releaseWaiting removes it.
     * It is a ConcurrentHashMap, so the unlocked reads in get need no lock.
     */
    private Map<Object,RenderState> _renderStateMap;
    protected Cache _cache;   
    protected long _maxWaitForRenderTime;
    protected long _softTTL; // default TTLs
    protected long _hardTTL;
    /**
     * Per-key counters, nine per key, in the order of getStatisticsHeaders; null means per-key
     * statistics are off.
     */
    protected ConcurrentHashMap<Object,AtomicLong[]> _statistics; 
    /**
     * Summary counters with the same nine indices; null means summary statistics are off.
     */
    protected AtomicLong[] _totalStatistics;
    private static String[] _statHeaders;
            
    /**
     * Constructs a SyncCache
     * 
     * @param cache The underlying cache in which the objects are actually stored.
     * @param maxWaitForRenderMs the time in ms, counted from the start of the rendering, a thread will wait
     *     on a render lock for an object to be rendered. If no valid value is available after that,
     *     get() throws a SyncCacheNotUpdatedException.
     * @param defaultSoftTTL       default softTTL for cached items unless different is explicity specified at put() 
     * @param defaultHardTTL       default hardTTL for cached items unless different is explicity specified at put() 
     */
    
    public SyncCache(Cache cache, long maxWaitForRenderMs, long defaultSoftTTL, long defaultHardTTL)
    {
        _cache = cache;            
        _renderStateMap = new ConcurrentHashMap<Object,RenderState>();
        _maxWaitForRenderTime = maxWaitForRenderMs;
        _softTTL = defaultSoftTTL;
        _hardTTL = defaultHardTTL;
    }
    
    /**
     * Constructs a SyncCache with a <code>defaultSoftTimeout</code> of <code>60000(ms)</code> and <code>maxWaitForRenderTime</code>
     * of <code>60000(ms)</code>. <code>hardTimeout</code> will be <code>3600000</code> per default.
     * 
     * @see com.dorvavia.render.cache.LRUCacheWrapper
     * @param cache The underlying cache in which the objects are actually stored.
     */
    public SyncCache(Cache cache)
    {
        // Defaults: wait up to 60000 ms, soft TTL 60000 ms, hard TTL 3600000 ms (one hour).
        this(cache, 60000, 60000, 60*60*1000);
    }
            
    public void put(Object cacheKey, Object value)
    {
        put(cacheKey, value, _softTTL, _hardTTL);
    }
    
    /**
     * Convenience method to put an item into the cache with explicit soft TTL, and a hard TTL 10 times
     * the soft TTL.
     */
    public void put(Object cacheKey, Object value, long softTTL)
    {
        // For example, a soft TTL of 5000 ms gives a hard TTL of 50000 ms.
        put(cacheKey, value, softTTL, 10 * softTTL);
    }
        
    public void put(Object cacheKey, Object value, long softTTL, long hardTTL)
    {
        // Both TTLs count from this insert time. A TimedCache receives the hard TTL as both its
        // soft and hard value, and the soft TTL is checked only by this class, from the CacheItem.
        CacheItem item = new CacheItem(cacheKey, System.currentTimeMillis(), value, softTTL, hardTTL);
        // check if the underlying cache supports timed caches
        if(_cache instanceof TimedCache)
        {
            ((TimedCache)_cache).put(cacheKey, item, hardTTL, hardTTL);
        } else
        {
         _cache.put(cacheKey, item);
        }
        // Must come after the store, so threads woken here find the new item on their single
        // re-read.
        releaseWaiting(cacheKey);
    }
        
    public void remove(Object cacheKey)
    {
        // Render state is left alone, so a thread rendering this key still holds the slot, and its
        // later put stores the item again.
        _cache.remove(cacheKey);
    }
        
    /**
     * An item is expired only once now is strictly after insertTime + ttl. With ttl 0 the item
     * expires as soon as the clock leaves its insert millisecond. A negative ttl behaves like 0,
     * because the first max raises the sum back to insertTime.
     */
    protected boolean hasTimeouted(long insertTime, long now, long ttl)
    {
        long timeoutTime = insertTime + ttl;
        
        // Guard against overflow of insertTime + ttl
        timeoutTime = Math.max(timeoutTime, insertTime);
        // Overflow example: with ttl Long.MAX_VALUE the sum wraps negative, the first max gives
        // insertTime and this max gives Long.MAX_VALUE, so the item never expires.
        timeoutTime = Math.max(timeoutTime, ttl);
        if (timeoutTime < now)
            return true;
        else
            return false;
    }
        
    protected boolean isHardTimeout(CacheItem cacheItem)
    {
        return hasTimeouted(cacheItem.getInsertTime(), System.currentTimeMillis(), cacheItem.getHardTTL());
    }
    
    protected boolean isSoftTimeout(CacheItem cacheItem)
    {
        return hasTimeouted(cacheItem.getInsertTime(), System.currentTimeMillis(), cacheItem.getSoftTTL());
    }
    
    /**
     * Returns the expire time for the item with the given key.
     * 
     * @return the soft timeout time or -1 in case the key is unknown, hence no timeout value available.
     */
    
    public long getExpireTime(Object key)
    {
        // Absolute time in milliseconds, with no overflow guard. For example, an item inserted at
        // 1000 with soft TTL 500 gives 1500. An expired item still gives a value.
        CacheItem cacheItem = (CacheItem)_cache.get(key);
        if (cacheItem == null)
            return -1;
        else
            return cacheItem.getInsertTime() + cacheItem.getSoftTTL();
    }
    
    /**
     * @return the soft TTL for the item with the given key, or -1 if unknown
     */
    public long getSoftTTL(Object key)
    {
        CacheItem cacheItem = (CacheItem)_cache.get(key);
        if (cacheItem == null)
            return -1;
        else
            return cacheItem.getSoftTTL();
    }
    
    /**
     * Returns the item with the given key. In contrast to SyncCache.get, this method
     * neither checks timeouts nor blocks for or hands out rendering.
     * 
     * @param key
     * @return the item for the given key, or null if unknown.
     */
    
    public Object getRaw(Object key)
    {
        Object result = null;
        CacheItem cacheItem = null;
        // Returns the value even when it is past its hard TTL.
        cacheItem = (CacheItem)_cache.get(key);
        if (cacheItem != null)
            result = cacheItem.getValue();
        
        return result;
    }
    
    /**
     * This method is the key point for the SyncCache in order to block readers when a object is regenerated(ie. rendered).
     * 
     * @param key the key for the cached object to fetch
     * 
     * @return the cached object or <code>null</code> for the given key when one
     *     of these is true:
     *     <li> Item not previously rendered and this thread is selected as the rendering thread.
     *     <li> Item is invalid. Ie. its TTL is expired and this thread is selected as the rendering thread
     *         since no other thread was rendering it. The calling thread must rerender the item and
     *         must do a put() (or informError()) when done.
     *     <li> The rendering for the item has been marked as not cacheable.
     * @throws SyncCacheNotUpdatedException if no valid value is available after waiting for the rendering thread
     */
    
    public Object get(Object key)
    {            
        boolean hasData = false;    // a cached object is available for the given key
        boolean isHardTimeout = true;
        boolean isSoftTimeout = true;
        RenderState state = null;
        CacheItem cacheItem = null;        

    	// The cache is read once, and every decision before waiting uses this snapshot.
    	cacheItem = (CacheItem)_cache.get(key);
        if (cacheItem != null)
        {
            hasData = true;
            isHardTimeout = isHardTimeout(cacheItem);
            isSoftTimeout = isSoftTimeout(cacheItem);
        }
                
        // Case: cacheItem with no timeout
        // Just return the cacheItem
        if (hasData && !isSoftTimeout)
        {
            logStatisticsHit(key);
            return cacheItem.getValue();
        }
                

        // Case: softTimeout but a thread is rendering
        // Let the calling thread return the cacheItem and continue with business as usual
        if (hasData && isSoftTimeout && !isHardTimeout)
        {
            // A stale item still within its hard TTL is served only while another thread renders.
            // Otherwise this thread goes on to claim the rendering.
            state = getRenderState(key);
            if (state != null && state.isRenderActive())
            {
                logStatisticsHit(key);
                return cacheItem.getValue();
            }
        }
        
        // Case: new item/key or hardTimeout or softTimeout for CacheItem but a free slot for the rendering thread is encountered 
        // Return null and let this request rerender the cacheItem
        if (!hasData || isHardTimeout || isSoftTimeout)
        {
            // ok ready to become a rendering thread
            synchronized (this) // note outer sync'ed section
            {
                // The state is re-read while holding the lock on this SyncCache, so the check and
                // the claim happen together and only one thread per key can become the renderer.
                state = getRenderState(key);
                if (state == null || !state.isRenderActive()) // no or an inactive rendering thread
                {
                    if (state == null)
                    {
                        // The insert time marks the start of rendering, and every waiter's time
                        // limit is counted from it.
                        state = new RenderState(key, System.currentTimeMillis(), true);
                        putRenderState(key, state);
                    }
                    else if (state.isCacheable())
                    {
                        // Reuses the existing state. Its original insert time is kept, so waiters
                        // still count from that time.
                        state.setRenderActive(true);
                    }
                    else
                    {
                        // Render has already failed, and declared as not cacheable.
                        // Let this thread generate the content in the container.                        
                        return null;
                    }
                    // Kept only for the text of SyncCacheNotUpdatedException.
                    state.setThread(Thread.currentThread());

                    // A null return obliges the caller to render and then call put() or
                    // informError(). Until it does, other threads wait up to the limit.
                    return null;
                }
            } // note outer sync'ed section
        }

        // Try to wait for ongoing rendering, but only until maxWaitForRenderTime has passed
        // since the rendering started (at least 50 ms).
        // Only one thread does the rendering, all other threads block until it is done
        // or until the wait time has passed. Afterwards the cached value is returned
        // if it is not in hardTimeout.
        long beforeWait = System.currentTimeMillis();
        // The state can be gone here if rendering finished in the meantime; the cache is then read
        // directly.
        if(state == null)
            state = getRenderState(key);

        if(state != null)
        {
            // Testing the flag while holding the same monitor that releaseWaiting uses means a
            // notifyAll cannot slip in between the test and the wait.
            synchronized (state)
            {
                if (state.isRenderActive())
                {                        
                    try
                    {
                        // For example, with a limit of 60000 ms and rendering started 45000 ms
                        // ago, this thread waits at most 15000 ms. Once the limit has passed it
                        // still waits 50 ms.
                        long elapsed = beforeWait - state.getInsertTime();
                        long waitTime = _maxWaitForRenderTime - elapsed;
                        
                        if (waitTime <= 0)
                            waitTime = 50;
                        // There is no loop around the wait. A spurious or early wakeup leads
                        // straight to the single re-read of the cache below.
                        state.wait(waitTime);
                    } catch (Exception e)
                    {
                        // ignored, continue as if the wait timed out
                    }
                }
                
                // When the render was marked not cacheable, waiters also get null and must produce
                // the content themselves.
                if(!state.isCacheable())
                {
                    return null;
                }
            }
        }

        // Now, fetch the waited for item
        cacheItem = (CacheItem)_cache.get(key);
        // Only the hard TTL is checked here, so a soft-expired item is accepted after waiting, for
        // example when the renderer called informError.
        if (cacheItem != null && !isHardTimeout(cacheItem))
        {
            logStatisticsWait(key, System.currentTimeMillis() - beforeWait);
            return cacheItem.getValue();
        }
        else
        {
            logStatisticsTimeout(key, System.currentTimeMillis() - beforeWait);
            // Reached when nothing within its hard TTL is cached after the wait: the render
            // failed, the wait ran out, or the item was removed.
            throw new SyncCacheNotUpdatedException(
                    "No valid cache value for key=" + key +
                    (state != null ?
                            ", updating thread was '" + state.getThread() + "'" :
                            " and no update in progress") +
                    ". Timed out waiting or updating thread failure.");
        }
    }

    /**
     * Call this when the rendering method was unable to render the item for the given
     * key. This will unlock other threads waiting for this item.
     */
    public void informError(Object cacheKey) {
        // The render state is dropped, so the next get() may claim the rendering again. Current
        // waiters get the old item if it is still within its hard TTL, and otherwise throw.
        releaseWaiting(cacheKey, false);
    }

    /**
     * To be called when the update is ready, releasing the waiting threads.
     */
    protected void releaseWaiting(Object cacheKey) {
        releaseWaiting(cacheKey, true);
    }

    protected void releaseWaiting(Object cacheKey, boolean isSuccess)
    {
        // Every put comes through here. With no render state nothing is woken and no render is
        // logged.
        RenderState state = getRenderState(cacheKey);
        // The state is removed before waiters are woken, so a later get() creates a fresh state
        // rather than seeing this one.
        putRenderState(cacheKey, null);        
        
        if(state != null)
        {
            synchronized(state)
            {
                state.setRenderActive(false);
                // Wakes every thread waiting on this key, not just one.
                state.notifyAll();
            }

            if (hasSummaryStatistics() || hasStatistics())
            {
                // Measured from the start of rendering, so it includes the time until put or
                // informError was called.
                long duration = System.currentTimeMillis() - state.getInsertTime();
                logStatisticsRender(cacheKey, duration, isSuccess);
            }
        }
    }
        
    protected void putRenderState(Object key, RenderState state)
    {
        if(state == null)
            _renderStateMap.remove(key);
        else
        _renderStateMap.put(key, state);                    
    }
    
    protected RenderState getRenderState(Object key)
    {
         return _renderStateMap.get(key);
    }        
    
        
    // Statistics methods
    public void setHasStatistics(boolean hasStatistics)
    {
        // Enabling when already enabled keeps the existing counts. Disabling discards them.
        if (hasStatistics == (_statistics != null))
            return;
        if (hasStatistics) // create the statistics if requested
            _statistics = new ConcurrentHashMap<Object,AtomicLong[]>();
        else
            _statistics = null; // wipe off old statistics
    }
    
    public void setHasSummaryStatistics(boolean hasStatistics)
    {
        if (hasStatistics == (_totalStatistics != null))
            return;
        if (hasStatistics) // create the statistics if requested
        {
            // Nine counters, one per statistics header.
            int len = 9;
            _totalStatistics = new AtomicLong[len];
            for (int i = 0; i < len; i++) {
                _totalStatistics[i] = new AtomicLong();
            }
        } else // wipe off old statistics
            _totalStatistics = null; 
    }
    
        
    public boolean hasStatistics()
    {
        return _statistics != null;
    }

    public boolean hasSummaryStatistics()
    {
        return _totalStatistics != null;
    }

    // Statistic indices follow the order of getStatisticsHeaders()
    protected void logStatisticsHit(Object key)
    {
        if (hasStatistics()) {
            AtomicLong[] stat = getOrCreateStatistics(key);
            stat[0].incrementAndGet();
        }

        if (hasSummaryStatistics())
        {
            _totalStatistics[0].incrementAndGet();
        }
    }
    
    protected void logStatisticsWait(Object key, long waitTime)
    {
        if (hasStatistics()) {
            AtomicLong[] stat = getOrCreateStatistics(key);
            stat[1].incrementAndGet();
            stat[2].addAndGet(waitTime);
        }

        if (hasSummaryStatistics())
        {
            _totalStatistics[1].incrementAndGet();
            _totalStatistics[2].addAndGet(waitTime);
        }
    }
    
    protected void logStatisticsTimeout(Object key, long waitTime)
    {
        if (hasStatistics())
        {
            AtomicLong[] stat = getOrCreateStatistics(key);
            stat[3].incrementAndGet();
            stat[4].addAndGet(waitTime);
        }

        if (hasSummaryStatistics())
        {
            _totalStatistics[3].incrementAndGet();
            _totalStatistics[4].addAndGet(waitTime);
        }
    }
    
    protected void logStatisticsRender(Object key, long duration, boolean isSuccess)
    {
        if (hasStatistics())
        {
            AtomicLong[] stat = getOrCreateStatistics(key);
            if (isSuccess) {
                stat[5].incrementAndGet();
                stat[6].addAndGet(duration);
            } else {
                stat[7].incrementAndGet();
                stat[8].addAndGet(duration);
            }
        }

        if (hasSummaryStatistics())
        {
            if (isSuccess) {
                _totalStatistics[5].incrementAndGet();
                _totalStatistics[6].addAndGet(duration);
            } else {
                _totalStatistics[7].incrementAndGet();
                _totalStatistics[8].addAndGet(duration);
            }
        }
    }
    
    public Iterator<Object> getStatisticsKeyIterator()
    {
        // Returns null, not an empty iterator, when per-key statistics are off.
        if (hasStatistics())
            return ((AbstractMap<Object,AtomicLong[]>) _statistics).keySet().iterator();
        else
            return null;
    }

    public AtomicLong[] getOrCreateStatistics(Object key)
    {
        if (hasStatistics())
        {
            AtomicLong[] stat = _statistics.get(key);
            if (stat == null)
            {
                stat = new AtomicLong[9];
                for (int i = 0; i < stat.length; i++) {
                    stat[i] = new AtomicLong();
                }
                // Each new key gets all nine counters starting at zero.
                _statistics.put(key, stat);
            }
            return stat;
        } else
            return null;
    }
    
    public AtomicLong[] getStatistics(Object key)
    {
        if (hasStatistics())
        {
            AtomicLong[] stat = _statistics.get(key);
            return stat;
        } else
            return null;
    }

    public AtomicLong[] getTotalStatistics() {
        if (hasSummaryStatistics()) {
            return _totalStatistics;
        } else {
            return null;
        }
    }

    public static String[] getStatisticsHeaders()
    {
        if (_statHeaders == null) {
            // This order fixes the indices 0 to 8 used by the log methods and by
            // SyncCacheManagedBeanImpl.
            _statHeaders = new String[]{
                "nof hits",
                "nof wait",
                "sum wait time",
                "nof timeout",
                "sum timeout time",
                "nofRenderSuccess",
                "totalTimeRenderSuccess",
                "nofRenderFails",
                "totalTimeRenderFails"
            };
        }
        return _statHeaders;
    }

    public void markRenderStateUncacheableAndReleaseWaiting(Object key) {
        RenderState renderState = getRenderState(key);
        if (renderState != null) {
            synchronized (renderState) {
                // Only threads already waiting see this. releaseWaiting below removes the state,
                // so a later get() starts cacheable again. The release is logged as a successful
                // render.
                renderState.setCacheable(false);
            }
        }
        releaseWaiting(key);
    }

    class RenderState
    {
        Object _key;
        /**
         * Volatile because get reads it without holding the state's monitor.
         */
        volatile boolean _isRenderActive;   // flag indicating that rendering for this item is in process 
        long _insertTime;    
        /**
         * A weak reference, so this state does not keep a finished rendering thread reachable.
         * getThread may then return null.
         */
        WeakReference<Thread> _thread;
        volatile boolean _cacheable = true;
        
        RenderState(Object key, long insertTime, boolean isActive)
        {
            _key = key;
            _insertTime = insertTime;
            _isRenderActive = isActive;
        }
        
        public Object getKey()
        {
            return _key;
        }
        
        public boolean isRenderActive()
        {
            return _isRenderActive;
        }
        
        public void setRenderActive(boolean isActive)
        {
            _isRenderActive = isActive;
        }
        
        public long getInsertTime()
        {
            return _insertTime;
        }
        
        public void setThread(Thread thread)
        {
            _thread = new WeakReference<Thread>(thread); 
        }
        
        public Thread getThread()
        {
            return _thread.get();
        }

        public void setCacheable(boolean cacheable) {
            this._cacheable = cacheable;
        }

        public boolean isCacheable() {
            return _cacheable;
        }
    }
            
    /**
     * A wrapper class for a cached value, including a soft TTL, a hard TTL and an insert time.
     */
    class CacheItem implements Serializable
    {
        Object _key;
        /**
         * Wall-clock milliseconds at put; both TTLs are relative to this time.
         */
        long _insertTime;
        long _hardTTL;    
        long _softTTL;
        Object _value;
        
        CacheItem(Object key, long insertTime, Object value, long softTTL, long hardTTL)
        {
            _key = key;
            _insertTime = insertTime;
            _value = value;
            _softTTL = softTTL;
            _hardTTL = hardTTL;
           
        }
        
        public long getSoftTTL()
        {
            return _softTTL;
        }
        
        public long getHardTTL()
        {
            return _hardTTL;
        }
                
        public Object getValue()
        {
            return _value;
        }
        
        public Object getKey()
        {
            return _key;
        }
        
        public long getInsertTime()
        {
            return _insertTime;
        }
    }

}
