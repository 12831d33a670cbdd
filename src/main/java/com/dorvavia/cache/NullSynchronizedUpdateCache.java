/*
 * Implements SynchronizedUpdateCache as a no-op: put discards its arguments, and get and release
 * always return null, so every lookup is a miss.
 */
package com.dorvavia.cache;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A SynchronizedUpdateCache that stores nothing.
 * 
 */
@PublicApi
public class NullSynchronizedUpdateCache implements SynchronizedUpdateCache
{
    public Object get(CacheKey key)
    {
        return null;
    }

    public void put(CacheKey key, Object value, long softTimeout)
    {
    }

    public Object release(CacheKey key, long softTimeout)
    {
        return null;
    }
}
