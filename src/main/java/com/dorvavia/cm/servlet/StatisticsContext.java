package com.dorvavia.cm.servlet;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implementations collect viewed objects through the addHit overloads. getLogQuery describes the
 * resulting message, shaped by the type given to setType.
 */
@PublicApi
public interface StatisticsContext {
	/**
	 * Notifies the engine that an article or section has been viewed,
	 * and will be shown to the end user.
	 * @param site The name of the site
	 * @param path The full path to the object being viewed
	 */
	void addHit(String site, String path);

	void addHit(ContentId[] ids);

	/**
	 * Adds multiple showed objects to the context.
	 * @param showed The objects that will be shown in the view
	 */
	void addHit(ContentId[] showed, ContentId mainObject);

	/**
	 * Gets the query string describing the statistics message, for logging
	 * purposes.
	 */
	String getLogQuery();
	
	/**
	 * Sets the type of statistics message, used when outputting the log query.
	 */
	void setType(String type);
}
