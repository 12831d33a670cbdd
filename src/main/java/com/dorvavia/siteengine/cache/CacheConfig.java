package com.dorvavia.siteengine.cache;

import com.dorvavia.render.CacheInfo;

/**
 * A policy class to get the default cache re-render timeout for a site.
 */
public interface CacheConfig
{
    /**
     * Implementations may return null when no timeout can be read.
     */
    CacheInfo getDefaultCacheTime();
}
