/*
 * Implements ManagementService with methods that do nothing and throw nothing, so a repository can
 * be given a management service whose cache sync, refresh and invalidation requests are silently
 * ignored.
 */
package com.dorvavia.service.cm.standard.management;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.management.ManagementService;

public class ManagementServiceNoop implements ManagementService
{
    public void syncCache(boolean recursive, CMSubject subject)
    {
        // nothing goes here
    }

    public void forceContentRefresh(ContentId contentId, boolean recursive, CMSubject subject)
    {
        // nothing goes here
    }

    public void invalidateCaches(boolean recursive, CMSubject subject)
    {
        // nothing goes here
    }

}
