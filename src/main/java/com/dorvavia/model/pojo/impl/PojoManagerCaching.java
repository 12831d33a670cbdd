/*
 * Decorates another PojoManager with an LRU cache of pojos keyed by resolved id; every other call
 * passes straight through. getPojo looks the pojo up under the resolved id. On a miss it loads
 * from the wrapped manager and caches the pojo under the id resolved from the loaded pojo itself.
 * Both commitPojo and the two-argument commitPojoInNewStore cache the committed pojo under its
 * resolved new id, and clearCache evicts an entry. Cache statistics are exposed for reporting.
 */
package com.dorvavia.model.pojo.impl;

import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.StatisticsMap;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.pojo.PojoManager;

import java.util.logging.Logger;

public class PojoManagerCaching implements PojoManager
{
	protected static final String CLASS = PojoManagerCaching.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

    public static final int DEFAULT_CACHE_SIZE = 512;

    /**
     * Kept only so getMaximumCacheSize can report it; the LRUCache built from the same size is
     * what bounds the entries.
     */
    final int _maxCacheSize;
    final PojoManager _pojoManager;
    final StatisticsMap<Object, Object> _cache;
    
    public PojoManagerCaching(PojoManager pojoManager)
    {
        this(pojoManager, DEFAULT_CACHE_SIZE);
    }
    
    public PojoManagerCaching(PojoManager pojoManager, int cacheSize)
    {
        _maxCacheSize = cacheSize;
        _pojoManager = pojoManager;
        _cache = new LRUCache<Object, Object>(cacheSize);
    }
	
    @Override
	public ModelDomain getModelDomain()
    {
    	return _pojoManager.getModelDomain();
    }    

    @Override
	public Object resolveId(Object id) throws Exception
    {
    	return _pojoManager.resolveId(id);
    }
    
    Object getCachedPojo(Object realId)
    {
        Object pojo = null;
        
        if (realId != null) {
            // A null real id skips the lookup, so ids that cannot be resolved always miss.
            pojo = _cache.get(realId);
        }
        
        return pojo;
    }

    @Override
    public Object getPojo(Object id) throws Exception
    {
        // Make sure we fetch the real id
        Object realId = _pojoManager.resolveId(id);
        
        // Resolving first means different ids that resolve to the same real id share one cache
        // entry.
        Object pojo = getCachedPojo(realId);

        if (pojo == null) {
            pojo = _pojoManager.getPojo(id);
            
            // The key is recomputed from the loaded pojo's own id rather than the requested one.
            // If that resolves to null, the pojo is returned but not cached.
            Object pojoId = id;
            if (pojo != null) {
                pojoId = _pojoManager.getId(pojo);
                realId = _pojoManager.resolveId(pojoId);

                if (pojo != null && realId != null) {
                    _cache.put(realId, pojo);
                }
            }
        }
        
        return pojo;
    }

    @Override
	public Object getId(Object pojo)
    {
        return _pojoManager.getId(pojo);
    }

    @Override
	public ModelType getModelType( String modelTypeId )
    {
        return _pojoManager.getModelType(modelTypeId);
    }
    
    @Override
	public Object getCommittablePojo(Object id) throws Exception
    {
        return _pojoManager.getCommittablePojo(id);
    }
    
    /**
     * A null resolved id leaves the cache untouched.
     */
    void cacheCommittedPojo(Object pojo, Object newId) throws Exception
    {
        Object realId = _pojoManager.resolveId(newId);
        
        if (realId != null) {
            _cache.put(realId, pojo);
        }
    }

    @Override
	public Object commitPojo(Object pojo) throws Exception
    {
        Object newId = _pojoManager.commitPojo(pojo);
        
        cacheCommittedPojo(pojo, newId);
        
        return newId;
    }

    @Override
	public Object commitPojoInNewStore(Object pojo, Object storageContext) throws Exception
    {
        Object newId =_pojoManager.commitPojoInNewStore(pojo, storageContext);
        
        cacheCommittedPojo(pojo, newId);
        
        return newId;
    }

    @Override
	public ModelType getPojoType( Object pojo )
    {
        return _pojoManager.getPojoType(pojo);
    }

    @Override
	public void setCaller(Object caller)
    {
        _pojoManager.setCaller(caller);
    }
    
    @Override
	public Object getCaller()
    {
        return _pojoManager.getCaller();

    }
        
    @Override
	public void setStorageContext(Object context)
    {
        _pojoManager.setStorageContext(context);
    }

    @Override
	public Object getStorageContext()
    {
        return _pojoManager.getStorageContext();
    }
    
    /**
     * Evicts by the pojo's resolved id, and does nothing when either the pojo's id or its
     * resolution is null.
     */
    public void clearCache(Object pojo)
        throws Exception
    {
        Object id = _pojoManager.getId(pojo);
        
        if (id != null) {
            id = _pojoManager.resolveId(id);
            if (id != null) {
                _cache.remove(id);
            }
        }
    }
    
    public CollectionStatistics getCacheStatistics()
    {
    	return _cache.getStatistics();
    }
    
    public int getMaximumCacheSize()
    {
        return _maxCacheSize;
    }

    /**
     * Read-only view over cache statistics. The access count is hits plus misses, so 30 hits and
     * 10 misses give 40.
     */
    public static class PojoCacheSummary {
        protected CollectionStatistics _stats;
        
        public PojoCacheSummary(CollectionStatistics stats)
        {
            _stats = stats;
        }
        
        public int getCacheSize()
        {
            return _stats.getSize();
        }
        
        public int getCacheHitPercentage()
        {
            return _stats.getHitPercentage();
        }
        
        public long getCacheNumberOfAccess()
        {
            return _stats.getHits() + _stats.getMisses();
        }
    }

	/**
	 * Passes through without caching the committed pojo, unlike the two-argument overload.
	 */
	@Override
	public Object commitPojoInNewStore(Object pojo, Object storageContext,
			Object contentContext) throws Exception {
		return _pojoManager.commitPojoInNewStore( pojo, storageContext, contentContext);
	}
}
