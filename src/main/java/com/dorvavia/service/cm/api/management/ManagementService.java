package com.dorvavia.service.cm.api.management;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;

/**
 * Management of the caches of a repository stack. recursive passes the call on to the
 * repositories below.
 */
public interface ManagementService
{
    /**
     * Brings the caches up to date with the changelist.
     */
    public void syncCache(boolean recursive, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    /**
     * Drops a content from the caches, so that it is read anew.
     */
    public void forceContentRefresh(ContentId contentId, boolean recursive, CMSubject subject)
        throws CMSServerException, CMSSecurityException;

    public void invalidateCaches(boolean recursive, CMSubject subject)
        throws CMSServerException;
}
