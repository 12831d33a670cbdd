package com.dorvavia.siteengine.structure;

import com.dorvavia.cm.servlet.StatisticsContext;
import com.dorvavia.siteengine.model.request.ContentPath;

/**
 * Interface for logging statistics about user hits.
 */
public interface StatisticsLogger {
	/**
	 * Each hit is given both the full content path and the trail path.
	 */
	public void logStatistics(StatisticsContext statContext,
			ContentPath contentPath, ContentPath trailPath);
}
