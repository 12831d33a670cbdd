package com.dorvavia.render.cache;

/**
 * A cache.
 */
public interface Cache
{
    /**
     * SyncCache stores CacheItem wrappers here and casts whatever get returns back to CacheItem.
     */
    void put(Object cacheKey, Object value);

    Object get(Object cacheKey);

    /**
     * Removes the value for an item from the cache.
     */
    void remove(Object cacheKey);
}
