/*
 * Builds preconfigured TimeoutCache instances: server caches keyed on a soft access timeout,
 * client caches on a hard age timeout, each variant optionally capped by a size limiter. Every
 * other timeout and check interval is derived from the single given value.
 */
package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TimeoutCacheFactory {

    public static TimeoutCache createServerCache(long softAccessTimeout) {
        TimeoutCache cache = new TimeoutCache();

        cache.setSoftAccessTimeout(softAccessTimeout);
        // Soft age is ten times the access timeout, e.g. 60000 ms gives 600000 ms.
        cache.setSoftAgeTimeout(10 * softAccessTimeout);
        
        // A zero or negative timeout leaves the cache's own check interval untouched.
        if (softAccessTimeout > 0)	{
            cache.setCheckInterval(softAccessTimeout / 2);
        }
        
        return cache;
    }

    public static TimeoutCache createServerCache(long softAccessTimeout,
            int sizeLimit) {
        TimeoutCache cache = new TimeoutCache();
        
        // Non-positive timeouts fall back to one hour, so the check interval becomes 720000 ms.
        if (softAccessTimeout <= 0) {
            softAccessTimeout = (60 * 60 * 1000);
        }
        
        cache.setSoftAccessTimeout(softAccessTimeout);
        cache.setSoftAgeTimeout(10 * softAccessTimeout);
        cache.setCheckInterval(softAccessTimeout/5);
        if (sizeLimit > 0) {
            // The constructor registers the limiter as the cache's check-loop callback, so the
            // cache keeps it alive without a reference here.
            new TimeoutCacheSizeLimiter(cache, 0, sizeLimit);
        }
        
        return cache;
    }

    public static TimeoutCache createClientCache(long hardAgeTimeout) {
        TimeoutCache cache = new TimeoutCache();
        
        cache.setHardAgeTimeout(hardAgeTimeout);
        // Soft age is half the hard age, e.g. 10000 ms gives 5000 ms.
        cache.setSoftAgeTimeout(hardAgeTimeout/2);
        
        if (hardAgeTimeout > 0) {
            cache.setCheckInterval(hardAgeTimeout / 2);
        }
        
        return cache;
    }

    public static TimeoutCache createClientCache(long hardAgeTimeout,
            int sizeLimit) {
        TimeoutCache cache = new TimeoutCache();
        
        if (hardAgeTimeout <= 0) {
            hardAgeTimeout = (60 * 60 * 1000);
        }
        
        cache.setHardAgeTimeout(hardAgeTimeout);
        cache.setSoftAgeTimeout(hardAgeTimeout/2);
        cache.setCheckInterval(hardAgeTimeout/5);
        
        if (sizeLimit > 0) {
            new TimeoutCacheSizeLimiter(cache, 0, sizeLimit);
        }
        
        return cache;
    }
}
