/*
 * Creates CacheInfo objects. The default comes from the site cache configuration object resolved
 * through the given ObjectResolver, and new ones copy only the cache time, either from a given
 * value or from an earlier CacheInfo.
 */
package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.policy.ObjectResolver;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.CacheInfoImpl;
import com.dorvavia.siteengine.cache.CacheConfig;

public class CacheInfoUtilImpl implements CacheInfoUtil
{
    private final ObjectResolver objectProvider;

    public CacheInfoUtilImpl(ObjectResolver objectProvider)
    {
            this.objectProvider = objectProvider;
    }
    
    /* (non-Javadoc)
     * @see com.dorvavia.siteengine.mvc.dispatcher.cache.CacheInfoUtil#getDefaultCacheInfo()
     */
    public CacheInfo getDefaultCacheInfo()
    {
        ExternalContentId cacheConfigContentId = 
                new ExternalContentId("siteengine.config.SiteCacheConfiguration");
        // The resolved object must be a CacheConfig; a null result makes the next line throw
        // NullPointerException.
        CacheConfig cacheConfig = 
                (CacheConfig)objectProvider.get(cacheConfigContentId);
        
        return cacheConfig.getDefaultCacheTime();
    }

    /* (non-Javadoc)
     * @see com.dorvavia.siteengine.mvc.dispatcher.cache.CacheInfoUtil#createNewCacheInfo(com.dorvavia.render.CacheInfo, int)
     */
    public CacheInfo createNewCacheInfo(CacheInfo cacheInfo, int cacheTime)
    {
        
        CacheInfo newCacheInfo = new CacheInfoImpl();
        // Example: cacheTime 300 gives 300 whatever the previous value. Passing -1 with a previous
        // time of 60 gives 60. Passing -1 with a null previous leaves the CacheInfoImpl's own
        // default time, and nothing else is copied from the previous CacheInfo.
        if (cacheTime != -1) {
            newCacheInfo.setCacheTime(cacheTime);
        } else if (cacheInfo != null) {
            newCacheInfo.setCacheTime(cacheInfo.getCacheTime());
        }
        return newCacheInfo;
    }
    
    
}
