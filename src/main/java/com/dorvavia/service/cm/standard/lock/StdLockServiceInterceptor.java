/*
 * Wraps another LockService and forwards each of its seven methods to it with the same arguments,
 * returning its result and letting its exceptions pass through unchanged. No state is kept besides
 * the wrapped service, so locking behaviour is entirely that of the target.
 */
package com.dorvavia.service.cm.standard.lock;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;

public class StdLockServiceInterceptor implements LockService
{
    /**
     * Target of every call. It is set once in the constructor and never checked for null, so a
     * null target surfaces as a NullPointerException at the first forwarded call rather than at
     * construction.
     */
    private final LockService _lockService;

    public StdLockServiceInterceptor(LockService lockService)
    {
        _lockService = lockService;
    }

    public LockInfo getLock(ContentId contentId, CMSubject caller)
            throws CMSServerException, CMSSecurityException
    {
        return _lockService.getLock(contentId, caller);
    }

    public LockInfo[] getLocks(ContentId[] ids, CMSubject caller)
            throws CMSServerException, CMSSecurityException
    {
        return _lockService.getLocks(ids, caller);
    }

    public LockInfo[] getActiveLocks(CMSubject caller) throws CMSServerException, CMSSecurityException
    {
        return _lockService.getActiveLocks(caller);
    }

    public void assertLocked(ContentId[] contentIds, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSConflictException
    {
        _lockService.assertLocked(contentIds, caller);
    }

    public void stealLocks(LockInfo[] locks, CMSubject subject)
            throws CMSServerException, CMSSecurityException, CMSConflictException
    {
        _lockService.stealLocks(locks, subject);
    }

    /**
     * The expiry timeout is passed through as given, with no range check on it here.
     */
    public void lock(ContentId[] ids, long expireTimeoutMillis, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSConflictException
    {
        _lockService.lock(ids, expireTimeoutMillis, caller);
    }

    public void unlock(ContentId[] ids, CMSubject caller)
            throws CMSServerException, CMSSecurityException, CMSConflictException
    {
        _lockService.unlock(ids, caller);
    }
}
