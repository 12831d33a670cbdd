/*
 * Holds per-call cache information in a ModelTransparent backing model under the key "cacheInfo".
 * The public constructor seeds it with the default from CacheConfig.getDefaultCacheTime().
 * adjustCacheTime later replaces that entry, and chainCallScope attaches the backing model to a
 * top model supplied by the caller.
 */
package com.dorvavia.siteengine.scope.request;

import com.dorvavia.model.ModelTransparent;
import com.dorvavia.render.CacheInfo;
import com.dorvavia.render.CacheInfoImpl;
import com.dorvavia.siteengine.cache.CacheConfig;

public class CallScopeImpl implements CallScopeInternal {

	ModelTransparent backingModel = new ModelTransparent(); 
	private final CacheConfig cacheConfig;
	
	/**
	 * Leaves cacheConfig null and skips initCacheInfo, so this class stores no cacheInfo
	 * attribute.
	 */
	CallScopeImpl() {
		this.cacheConfig = null;
	}
	
	public CallScopeImpl(CacheConfig cacheConfig) {
		this.cacheConfig = cacheConfig;
		initCacheInfo();
	}
	
	public ModelTransparent getBackingModel() {
		return backingModel;
	}

	public CacheInfo getCacheInfo() {
		return (CacheInfo) backingModel.getAttribute("cacheInfo");
	}

	void setCacheInfo(CacheInfo cacheInfo) {
		backingModel.setAttribute("cacheInfo", cacheInfo);
	}

	public CacheInfo getDefaultCacheInfo() {
		return getDefaultCacheInfoFromConfig(cacheConfig);
	}

	static CacheInfo getDefaultCacheInfoFromConfig(CacheConfig cacheConfig) {
		return cacheConfig.getDefaultCacheTime();
	}
	
	void initCacheInfo() {
		setCacheInfo(getDefaultCacheInfo());
	}

	public void adjustCacheTime(long cacheTime) {
		if (cacheTime != -1) {
			setCacheInfo(new CacheInfoImpl(cacheTime));
		}
		else {
			// -1 keeps the current cache time
			CacheInfo cacheInfo = getCacheInfo();
			// This branch reads the current entry, so one must already be set; either branch
			// stores a fresh CacheInfoImpl.
			setCacheInfo(new CacheInfoImpl(cacheInfo.getCacheTime()));
		}
	}

	public void chainCallScope(ModelTransparent topModel) {
		ModelTransparent backingModel = getBackingModel();
		topModel.addSlave(backingModel);
	}
}
