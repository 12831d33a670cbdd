/*
 * Read-only management view of change-list listener figures. Cache refresh settings, update
 * interval, last sync time and primary view come from the cache summary. Execution count, average
 * and maximum times and per-listener lines come from the statistics object. Both objects are
 * supplied at construction and kept as given.
 */
package com.dorvavia.service.cm.basic.server;

import java.util.Date;

public class ChangeListUpdateListenerManagerMBean {
	
	private final ChangeListUpdateListenerManagerStatistics _statistics;
	private final ContentRepositoryCaching.CacheSummaryMBean _cacheSummary;
	
	public ChangeListUpdateListenerManagerMBean(ChangeListUpdateListenerManagerStatistics statistics, ContentRepositoryCaching.CacheSummaryMBean cacheSummary) {
		_statistics = statistics;
		_cacheSummary = cacheSummary;
	}

	public boolean getCacheRefreshEnabled() {
		return _cacheSummary.getCacheRefreshEnabled();
	}

	public long getCacheUpdateInterval() {
		return _cacheSummary.getCacheUpdateInterval();
	}

	public Date getTimeOfLastCacheSync() {
		return _cacheSummary.getTimeOfLastCacheSync();
	}

	public int getPrimaryView() {
		return _cacheSummary.getPrimaryView();
	}

	public long getExecutionCount() {
		return _statistics.getExecutionCount();
	}

	public long getTotalExecutionTimeAverage() {
		return _statistics.getTotalExecutionTimeAverage();
	}

	public long getTotalExecutionTimeMax() {
		return _statistics.getTotalExecutionTimeMax();
	}

	/**
	 * Each string names a listener class with its average and maximum time in milliseconds.
	 */
	public String[] getListenerStatistics() {
		return _statistics.getListenerStatistics();
	}
}
