package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.render.CacheInfo;

/**
 * Builds CacheInfo for rendered output. A cacheTime of -1 means no explicit time is given.
 */
public interface CacheInfoUtil
{
    
    /**
     * Gets the default CacheInfo
     *
     */
    public CacheInfo getDefaultCacheInfo();

    /**
     * Creates a CacheInfo based on the previous CacheInfo. If cacheTime
     * inputParameter is -1 the cache time from previous cacheInfo is set
     * on the new CacheInfo.
     * 
     * @param cacheInfo the previous CacheInfo, may be null
     * @param cacheTime the cache time to use, or -1
     *
     */
    public CacheInfo createNewCacheInfo(CacheInfo cacheInfo, int cacheTime);
}
