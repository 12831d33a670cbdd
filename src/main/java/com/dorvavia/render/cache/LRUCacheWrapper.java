package com.dorvavia.render.cache;

import com.dorvavia.common.collections.LRUCache;

/**
 * A wrapper for a LRUCache class, exposing it as a Cache.
 */
public class LRUCacheWrapper implements Cache
{
    /**
     * Every Cache call is passed to this store unchanged.
     */
    protected LRUCache<Object,Object> _store;
           
    /**
     * Creates an LRUCacheWrapper with the same internal limits as a LRUCache.
     * 
     * @param maxEntries the maximum number of entries
     */
    public LRUCacheWrapper(int maxEntries)
    {
        // 0.75 is the load factor used when none is given.
        this(maxEntries, 0.75f);
    }
    
    /** 
     * Creates an LRUCacheWrapper with the same internal limits as a LRUCache.
     * 
     * @param maxEntries the maximum number of entries
     * @param loadFactor the load factor, which will be used to set an optimized capacity 
     * for the internal HashMap.
     */
    
    public LRUCacheWrapper(int maxEntries, float loadFactor)
    {
        _store = new LRUCache<Object,Object>(maxEntries, loadFactor);
    }    
            
    public void put(Object cacheKey, Object value)
    {
        _store.put(cacheKey, value);
    }

    public Object get(Object cacheKey)
    {
        return _store.get(cacheKey);
    }

    public void remove(Object cacheKey)
    {
        _store.remove(cacheKey);
    }
    
    /**
     * Gives direct access to the backing store; changes made through it are seen by this wrapper's
     * get.
     */
    public LRUCache<Object,Object> getStore()
    {
        return _store;
    }

}
