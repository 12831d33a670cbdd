/*
 * Adds copying, department-path reading and content-path hit recording to the statistics context.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.siteengine.model.request.ContentPath;

public interface StatisticsContextInternal extends StatisticsContext
{
    void putValues(StatisticsContextImpl statisticsContext);

    String getDepartmentPath();

	void addHit(ContentPath pathToAndIncludingPage,
			ContentPath pathAfterPage);

}
