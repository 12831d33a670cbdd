/*
 * Reads a site's default cache time from its "cacheTime" select child policy and returns it as a
 * CacheInfo.
 */
package com.dorvavia.siteengine.cache;

import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.CacheInfoImpl;

import java.util.logging.Level;

public class SiteCacheConfigPolicy extends ContentPolicy implements CacheConfig
{
    public CacheInfo getDefaultCacheTime()
    {
        try
        {
            // The select value is parsed as a long, so "300" gives a cache time of 300. On
            // CMException a warning is logged and null is returned, so callers must handle null.
            SelectPolicy selectPolicy = (SelectPolicy) getChildPolicy("cacheTime");
            String cacheTimeValue = selectPolicy.getValue();
            CacheInfo cacheInfo = new CacheInfoImpl();
            cacheInfo.setCacheTime(Long.parseLong(cacheTimeValue));
            return cacheInfo;
        }
        catch (CMException e)
        {
            logger.log(Level.WARNING, "Could not retrieve cache time value.", e);
            return null;
        }
    }
}
