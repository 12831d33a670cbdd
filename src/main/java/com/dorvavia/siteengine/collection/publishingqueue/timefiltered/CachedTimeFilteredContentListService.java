/*
 * Wraps a content list in a time-expiring cache of its time-filtered view. Each call builds a
 * fetcher for the given key and passes it to the cache. The cache timeout is fixed when the
 * service is constructed.
 */
package com.dorvavia.siteengine.collection.publishingqueue.timefiltered;

import com.dorvavia.cm.app.util.impl.PreviewUtil;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.cache.ServiceCache;

import java.util.logging.Logger;

public class CachedTimeFilteredContentListService {
    private static Logger logger = LogUtil.getLog(CachedTimeFilteredContentListService.class);

    private final ServiceCache serviceCache;
    private final ContentList contentList;
    private final PolicyCMServer cmServer;

    public CachedTimeFilteredContentListService(ContentList contentList, int timeOutMilliseconds,
        PolicyCMServer cmServer)
    {

        this.contentList = contentList;

        // Use a short cache timeout in preview mode.
        if (PreviewUtil.isInPreviewMode()) {
            // Preview mode is checked once, at construction, so a service created during preview
            // keeps the 10-second timeout for its whole life.
            timeOutMilliseconds = 10000;
        }

        serviceCache = new ServiceCache(timeOutMilliseconds);
        
        this.cmServer = cmServer;        
    }

    public CachedTimeFilteredContentListService(ContentList contentList, PolicyCMServer cmServer) {
        // 10 * 60 * 1000 = 600000 ms, a ten-minute timeout.
        this(contentList, 10 * 60 * 1000, cmServer);
    }
 
    public ContentList getFilteredContentList(Object key) {

        ContentListFilterer contentListFilterer = new ContentListFilterer(key, contentList,  cmServer);

        return (ContentList) serviceCache.get(contentListFilterer);
    }
}
