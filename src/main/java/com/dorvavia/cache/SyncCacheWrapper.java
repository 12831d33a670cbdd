/*
 * Adapts a SyncCache to SynchronizedUpdateCache. put stores with the caller's soft timeout and a
 * hard TTL of Long.MAX_VALUE, and get delegates directly.
 */
package com.dorvavia.cache;

import com.dorvavia.render.cache.SyncCache;

public class SyncCacheWrapper implements SynchronizedUpdateCache
{
    private final SyncCache _syncCache;

    public SyncCacheWrapper(SyncCache cache)
    {
        _syncCache = cache;
    }

    public void put(CacheKey key, Object value, long softTimeout)
    {
        _syncCache.put(key, value, softTimeout, Long.MAX_VALUE);
    }

    public Object get(CacheKey key)
    {
        return _syncCache.get(key);
    }

    public Object release(CacheKey key, long softTimeout)
    {
        // release reads the raw entry and stores it again through the put that takes only a soft
        // timeout, so the explicit Long.MAX_VALUE hard TTL is not passed again.
        Object oldValue = _syncCache.getRaw(key);
        _syncCache.put(key, oldValue, softTimeout);
        return oldValue;
    }

}
