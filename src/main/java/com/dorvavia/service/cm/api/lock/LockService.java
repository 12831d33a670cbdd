package com.dorvavia.service.cm.api.lock;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;

/**
 * Locks on content, held by a subject until unlocked or timed out.
 */
public interface LockService
{
    /**
     * Locks all ids for the caller, or none if one of them is locked by someone else.
     */
    public void lock(ContentId[] ids, long expireTimeoutMillis, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException;

    public void unlock(ContentId[] ids, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException;

    /**
     * Takes over the given locks, provided they are still the current ones.
     */
    public void stealLocks(LockInfo[] locks, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException;

    /**
     * The current lock of the content, or null if it is not locked.
     */
    public LockInfo getLock(ContentId contentId, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    public LockInfo[] getLocks(ContentId[] ids, CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    public LockInfo[] getActiveLocks(CMSubject caller)
        throws CMSServerException, CMSSecurityException;

    /**
     * Throws CMSConflictException unless the caller holds the lock of every id.
     */
    public void assertLocked(ContentId[] ids, CMSubject caller)
        throws CMSServerException, CMSSecurityException, CMSConflictException;
}
