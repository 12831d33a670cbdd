/*
 * Cache fetcher that filters a content list by time and carries the caller's key. fetch filters at
 * the thread's preview time when preview mode supplies one, and at the current time otherwise.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.siteengine.cache.DataFetcher;

import java.util.Date;

/**
 * Fetches the time filtered content list for the service cache.
 */
class ContentListFilterer
    implements DataFetcher {

    private final Object key;
    private PeriodicalTimeStateFilter periodicalTimeStateFilter;
    private final ContentList contentList;
    private final PolicyCMServer cmServer;

    public ContentListFilterer(Object key, ContentList contentList, PolicyCMServer cmServer) {
        this.key = key;
        this.contentList = contentList;
        this.cmServer = cmServer;
    }

    public Object fetch() {

        // The filter is created on the first fetch and reused by later fetches on this instance.
        if (periodicalTimeStateFilter == null) {
            periodicalTimeStateFilter = new PeriodicalTimeStateFilter(cmServer, contentList);
        }

        Date filterDate = null;

        // In preview mode, filter on the preview time if one is set.
        if(PreviewUtil.isInPreviewMode()) {
            filterDate = PreviewUtil.getPreviewTimeFromThreadLocal();
        }

        // Also covers preview mode when no preview time is set.
        if (filterDate == null) {
            filterDate = new Date();
        }

        return periodicalTimeStateFilter.filter(filterDate);
    }

    /**
     * Returned unchanged, as given to the constructor.
     */
    public Object getKey() {
        return key;
    }
}
