/*
 * Caches the results of data fetchers in a timeout cache, keyed by each fetcher's key. On a miss,
 * get locks a per-key monitor from a KeyBasedMonitorProvider so that only one thread fetches a
 * given key while the others wait for it.
 */
package com.dorvavia.siteengine.cache;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.util.TimeoutCache;
import com.dorvavia.util.TimeoutCacheFactory;

import java.util.logging.Logger;

public class ServiceCache
{
    private static Logger logger = LogUtil.getLog(ServiceCache.class);
    
    private final TimeoutCache cache;
    private final MonitorProvider monitorProvider;
    
    public ServiceCache()
    {
        // 10 * 60 * 1000 = 600000 milliseconds, so entries time out after ten minutes.
        this(10 * 60 * 1000);
    }
    
    public ServiceCache(int timeOutMilliseconds)
    {
        this(TimeoutCacheFactory.createClientCache(timeOutMilliseconds));
    }
    
    public ServiceCache(TimeoutCache timeoutCache)
    {
        this.cache = timeoutCache;
        this.monitorProvider = new KeyBasedMonitorProvider();
    }
    		
    public Object get(DataFetcher dataFetcher)
    {
        Object key = dataFetcher.getKey();
        Object result;
        
        if ((result = cache.get(key)) == null)
        {
            // Only threads asking for the same key share a monitor, so different keys are fetched
            // in parallel. The second lookup stops waiting threads from fetching again. A null
            // fetch result is stored, but it still reads as a miss on later calls.
            synchronized (monitorProvider.getMonitor(dataFetcher))
            {
                if ((result = cache.get(key)) == null)
                {
                    result = dataFetcher.fetch();
                    cache.put(key, result);
                }
            }
        }

        return result;
    }
}
