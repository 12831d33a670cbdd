/*
 * Holds the two values LRUSynchronizedUpdateCacheImpl reads in doInit: the maximum entry count for
 * the LRU store and the compute timeout handed to the SyncCache. The setters accept any value
 * without checks. The copy constructor lets the component keep and hand out private copies, so
 * callers cannot change its settings after passing them in.
 */
package com.dorvavia.cache;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 *  A simple container bean for LRUSynchronizedUpdateCache
 *  configuration properties.
 *  
 */
@PublicApi
public class CacheSettings
{
    public static final int DEFAULT_MAX_SIZE = 1000;

    public static final long DEFAULT_COMPUTE_TIMEOUT = 10 * 1000;

    private int _maxSize = DEFAULT_MAX_SIZE;

    private long _computeTimeout = DEFAULT_COMPUTE_TIMEOUT;

    public CacheSettings()
    {
    }

    /**
     * Copy constructor.
     */
    public CacheSettings(CacheSettings cacheSettings)
    {
        // Copies through the getters, so a null argument throws NullPointerException here.
        _maxSize = cacheSettings.getMaxSize();
        _computeTimeout = cacheSettings.getComputeTimeout();
    }

    public int getMaxSize()
    {
        return _maxSize;
    }

    public void setMaxSize(int maxSize)
    {
        _maxSize = maxSize;
    }

    public long getComputeTimeout()
    {
        return _computeTimeout;
    }

    public void setComputeTimeout(long computeTimeout)
    {
        _computeTimeout = computeTimeout;
    }

    @Override
    public String toString()
    {
        return "<maxSize='"+_maxSize+"' computeTimeout='"+_computeTimeout+">";
    }
}
