package com.dorvavia.statistics.client;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.statistics.pageviews.PageViewsManager;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by Statistics clients that give access to page views.
 */
@PublicApi
public interface StatisticsViewClient
{
    /**
     * Get the {@link PageViewsManager} of this client.
     */
    public PageViewsManager getPageViewsManager() throws ApplicationNotRunningException;
}
