package com.dorvavia.siteengine.cache;

/**
 * Interface for classes able to retrieve and map data to and from a cache key
 * object.
 */
public interface DataFetcher
{
    /**
     * Fetchers that describe the same data must return equal keys; the key picks both the cache
     * entry and the lock.
     */
    public Object getKey();
    public Object fetch();
}
