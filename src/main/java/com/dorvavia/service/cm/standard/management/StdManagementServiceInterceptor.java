/*
 * Wraps another ManagementService and forwards each of its three calls only when the recursive
 * flag is true. When recursive is false the call returns at once without reaching the target. The
 * constructor is protected, so instances come from subclasses or from code in the same package.
 */
package com.dorvavia.service.cm.standard.management;

import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.management.ManagementService;

public class StdManagementServiceInterceptor implements ManagementService
{
    private final ManagementService _managementService;

    protected StdManagementServiceInterceptor(ManagementService target)
    {
        _managementService = target;
    }

    public void syncCache(boolean recursive, CMSubject subject)
            throws CMSServerException, CMSSecurityException
    {
        // Non-recursive requests stop here: syncCache(false, s) does nothing, while
        // syncCache(true, s) reaches the target with true.
        if (recursive)
        {
            _managementService.syncCache(recursive, subject);
        }
    }

    public void forceContentRefresh(ContentId cid, boolean recursive, CMSubject subject)
            throws CMSServerException, CMSSecurityException
    {
        if (recursive)
        {
            _managementService.forceContentRefresh(cid, recursive, subject);
        }
    }

    public void invalidateCaches(boolean recursive, CMSubject subject)
    {
        if (recursive)
        {
            _managementService.invalidateCaches(recursive, subject);
        }
    }
}
