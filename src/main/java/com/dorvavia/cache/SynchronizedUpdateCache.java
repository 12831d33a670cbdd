package com.dorvavia.cache;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Normal caches return the data cached if a thread arrives before the object has
 * expired (soft TTL), but re-executes the computation if the object has expired
 * (hard TTL). This cache is used to propagate data that arrive periodically and 
 * asynchronously, but need to be consumed, perhaps in different tasks than the
 * one inserting the data. In particular, SynchronizedUpdateCache makes sure that
 * no more than one thread at the same time performs the computation; only one
 * thread executes the computation per cache entry at any given time (the one that 
 * arrives first or discovers the timeout first).
 * 
 */
@PublicApi
public interface SynchronizedUpdateCache {

    /**
     * Adds a key/value pair to the cache and assigns it a soft
     * TTL.
     */
    public void put(CacheKey key, Object value, long softTimeout);

    /**
     * Retrieves a value. If there exists a non expired value (one that is younger 
     * than the TTL), this value is returned. If no such value exists, a computation
     * to generate the value is started, if not already started by another thread 
     * requesting the value. Other calls for the same value will return null while
     * computing is running for the same value. If and only if the timeout for
     * inserting the data into the cache has been exceeded, will an expired object
     * be returned. To put it straight; this cache returns null (or an expired object)
     * if, and only if, the computation for the value is running in another task,
     * and the timeout has not been reached.
     */
    public Object get(CacheKey key);
    
    /**
     * Releases the hard TTL for the given key and replace it with given soft TTL,
     * returning the old value.
     */
    public Object release(CacheKey key, long softTimeout);
}
