package com.dorvavia.siteengine.model.request;

import com.dorvavia.render.CacheInfo;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Cache information for the current call.
 */
@PublicApi
public interface CallScope {

	CacheInfo getCacheInfo();

	/**
	 * Default cache info, kept apart from the value returned by getCacheInfo.
	 */
	CacheInfo getDefaultCacheInfo();

}
