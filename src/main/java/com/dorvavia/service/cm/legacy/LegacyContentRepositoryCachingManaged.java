/*
 * Ties the inherited caches' refresh to a service control's connection status. The constructor
 * passes every argument unchanged to the superclass, then registers a status listener if a service
 * control is given. Afterwards each status change turns cache refresh on when the new code counts
 * as connected and off for any other code.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.ServiceStatusUtil;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.io.File;
import java.io.IOException;

public class LegacyContentRepositoryCachingManaged extends
        LegacyContentRepositoryCaching {

    public LegacyContentRepositoryCachingManaged(
            ContentRepository contentRepository, ServiceControl serviceControl,
            String beanGroup, int primaryView, int contentMemoryCacheSize,
            long contentMemoryCacheTimeout, int lookupMemoryCacheSize,
            long lookupMemoryCacheTimeout, long contentCacheUpdateInterval,
            File contentDiskCache, int maxPersistentVersions,
            int externalIdMemoryCacheSize, long externalIdMemoryCacheTimeout,
            boolean preAllocIds, int lockMemoryCacheSize,
            long lockMemoryCacheTimeout, File filesDiskCache,
            long filesCacheTimeout, int fileInfoMemoryCacheSize,
            FilenameEncoding filenameEncoding, int workflowCacheSize) throws IOException {
        super(contentRepository, serviceControl, beanGroup, primaryView, contentMemoryCacheSize,
                contentMemoryCacheTimeout, lookupMemoryCacheSize,
                lookupMemoryCacheTimeout, contentCacheUpdateInterval,
                contentDiskCache, maxPersistentVersions,
                externalIdMemoryCacheSize, externalIdMemoryCacheTimeout,
                preAllocIds, lockMemoryCacheSize, lockMemoryCacheTimeout,
                filesDiskCache, filesCacheTimeout, fileInfoMemoryCacheSize,
                filenameEncoding, workflowCacheSize);

        // With a null service control no listener is registered, so refresh stays as the
        // superclass constructor left it.
        if (serviceControl != null) {
            serviceControl.addStatusChangeListener(new StatusChangeListener() {
                @Override
                public void statusChange(int newStatusCode) {
                    // Each status change decides the state anew, so a disconnect followed by a
                    // reconnect turns refresh off and then on again.
                    if (ServiceStatusUtil.isConnected(newStatusCode)) {
                        enableCacheRefresh(null);
                    } else {
                        disableCacheRefresh(null);
                    }
                }
            });
        }
    }
}
