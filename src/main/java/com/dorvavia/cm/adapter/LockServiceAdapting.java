/*
 * Answers every lock query as if nothing were locked, and rejects every call that would take,
 * release, steal or assert a lock by throwing CMSNotImplementedException with code 50100. Nothing
 * is ever recorded, so queries stay empty no matter what was attempted before. Callers that only
 * read lock state can use this class without handling errors.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotImplementedException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;

/**
 * Implementation of a lock service that currently does not do any locking.
 */
public class LockServiceAdapting implements LockService {

    @Override
    public void lock(ContentId[] contentIds, long timeMillis, CMSubject lockAs)
            throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        throw new CMSNotImplementedException(
                50100);
    }

    @Override
    public void unlock(ContentId[] contentIds, CMSubject unlockAs)
            throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        throw new CMSNotImplementedException(
                50100);
    }

    @Override
    public void stealLocks(LockInfo[] locks, CMSubject stealAs)
            throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        throw new CMSNotImplementedException(
                50100);
    }

    @Override
    public LockInfo getLock(ContentId contentId, CMSubject getAs)
            throws CMSServerException, CMSSecurityException {
        // no lock for that contentId.
        return null;
    }

    /**
     * The array has one slot per requested id, in the same order, and Java leaves every slot null.
     */
    @Override
    public LockInfo[] getLocks(ContentId[] contentIds, CMSubject getAs)
            throws CMSServerException, CMSSecurityException {
        // all null, no locks for that set of contentIds.
        return new LockInfo[contentIds.length];
    }

    /**
     * A new empty array is returned on each call.
     */
    @Override
    public LockInfo[] getActiveLocks(CMSubject getAs) throws CMSServerException,
            CMSSecurityException {
        // no active locks.
        return new LockInfo[0];
    }

    /**
     * Asserting is rejected as well, with the same not-implemented code, rather than being
     * answered with a conflict.
     */
    @Override
    public void assertLocked(ContentId[] contentIds, CMSubject assertAs)
            throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        throw new CMSNotImplementedException(
                50100);
    }

}
