/*
 * Caches one value from another provider in a one-entry SyncCache under a fixed key, built with
 * the given wait and TTL values.
 */
package com.dorvavia.common.cache;

import com.dorvavia.render.cache.LRUCacheWrapper;
import com.dorvavia.render.cache.SyncCache;

public class ObjectProviderSyncCached<T> implements ObjectProvider<T> {
	private final static  String CACHE_KEY = "";
	SyncCache syncCache;
	private final ObjectProvider<T> objectProvider;

    public ObjectProviderSyncCached(ObjectProvider<T> objectProvider, 
           long maxWait, long softTTL, long hardTTL) {
        this.objectProvider = objectProvider;
        this.syncCache = new SyncCache(new LRUCacheWrapper(1), 
        		maxWait, softTTL, hardTTL);
    }

    public ObjectProviderSyncCached(ObjectProvider<T> objectProvider) {
        this(objectProvider, 
                60000, // max wait 1 min
                60000, // soft TTL: 1 min
                3600000 // hard TTL: 1 h
                );
    }
    
    @Override
    public T fetch() {
    	T object = (T) syncCache.get(CACHE_KEY);
    	// On a miss, fetches from the wrapped provider. A runtime failure is reported to the cache
    	// with informError before it is rethrown, and a successful value is stored for later
    	// callers.
    	if (object == null) {
    		try {
    			object = objectProvider.fetch();
    		} catch (RuntimeException e) {
    			syncCache.informError(CACHE_KEY);
    			throw e;
    		}
    		syncCache.put(CACHE_KEY, object);
    	}
    	return object;
    }
}
