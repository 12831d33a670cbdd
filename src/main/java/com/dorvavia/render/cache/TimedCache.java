package com.dorvavia.render.cache;

/**
 * A Cache with timed capability where each item has a soft TTL and a hard TTL
 * given when the item is inserted into the cache.
 */

public interface TimedCache extends Cache
{
    /**
     * Adds an object to the cache with an explicit soft and hard TTL set.
     */
    
    void put(Object cacheKey, Object simpleObject, long softTTL, long hardTTL);
    
    /**
     * Fetches an object from the cache for the given key
     * 
     * @param key 
     * @return the object for the given <code>key</code>, or null if <code>key</code>
     * did not produce any hit in the cache.
     */
    
    Object get(Object key);

}
