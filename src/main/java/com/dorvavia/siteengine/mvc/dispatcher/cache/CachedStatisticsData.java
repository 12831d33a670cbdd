package com.dorvavia.siteengine.mvc.dispatcher.cache;

import com.dorvavia.cm.servlet.StatisticsContext;

/**
 * Pairs a cached value with the statistics context captured alongside it. Either may be null, and
 * neither can change after construction.
 */
public class CachedStatisticsData {
	private Object cachedData = null;
	private StatisticsContext context = null;
	
	/**
	 * Construct a cache data object
	 */
	public CachedStatisticsData(Object data, StatisticsContext context) {
		this.cachedData = data;
		this.context = context;
	}

	/**
	 * @return The cache data
	 */
	public Object getCachedData() {
		return cachedData;
	}
	
	/**
	 * @return The statistics context
	 */
	public StatisticsContext getContext() {
		return context;
	}
}
