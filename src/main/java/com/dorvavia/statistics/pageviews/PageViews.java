package com.dorvavia.statistics.pageviews;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface PageViews {

	/**
	 * Get the total number of views for the dimension key.
	 */
	public abstract int getPageViews(String path, String key);

	/**
	 * Get the PageViewInfo record for id.
	 */
	public abstract PageViewInfo getPageViewInfo(String path, String id);

	/**
	 * Registers a page view of id at path.
	 */
	public abstract void pageViewed(String path, String id);

	/**
	 * Get the TopList for a path.
	 */
	public abstract TopList getTopList(String path);
	
	/**
	 * Does the underlying analyzer support the two statistics operations
	 * {@link #updateStatistics()} and {@link #getTopList(String)}?
	 */
	public abstract boolean statisticsAvailable();
	
	/**
	 * The GlobalPageViews updater thread calls this on every registered instance once per update
	 * interval.
	 */
	public abstract void updateStatistics();


}
