/*
 * Keeps content locks in an in-memory map keyed by a content id cut down to major and minor, each
 * lock recording its holder and an absolute expiry in milliseconds. lock places or renews locks
 * for a whole array and undoes its own changes when any id is held by someone else; stealLocks
 * moves existing locks to a new holder and puts back the earlier ones on failure. Every read or
 * write of the map is synchronized on the map itself. Expired entries are dropped by getLock when
 * read and by a full sweep that lock triggers at most once per cleanInterval.
 */
package com.dorvavia.examples.tinyservice.cm.lock;

import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TinyLockService implements LockService {
    /**
     * Each value's getLocked id equals its key, as both lock and stealLocks store it.
     */
    protected HashMap<ContentId, LockInfo> locks;

    protected HashMap locksByPrincipal;

    /**
     * Minimum gap of 300000 ms (5 minutes) between full sweeps.
     */
    protected long cleanInterval = 300000;

    protected volatile long lastCleanTime;

    protected long defaultLockTime = 5 * 60 * 1000;

    public TinyLockService() {
        locksByPrincipal = new HashMap();
        locks = new HashMap<ContentId,LockInfo>();
        lastCleanTime = System.currentTimeMillis();
    }

    /**
     * Keeps only major and minor of a RealContentId, so ids differing in anything else share one
     * lock entry; other ids are used as given.
     */
    protected ContentId getUnversionedContentId(ContentId id) {
        if (id instanceof RealContentId) {
            return new StdContentId(id.getMajor(), id.getMinor());
        }
        return id;
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#lock(com.dorvavia.service.cm.api.ContentId[],
     *      long, com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public void lock(ContentId[] ids, long expireTimeoutMillis, CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSConflictException {
        // A timeout of 0, or the client's -1 default (Content.lockMetaData), means the default of 5 minutes (300000 ms).
        if (expireTimeoutMillis <= 0) {
            expireTimeoutMillis = defaultLockTime;
        }
        // The sweep runs before this call takes the map's monitor, under its own synchronization.
        cleanExpiredLocksIfNeeded();
        long now = System.currentTimeMillis();
        // Maps each id touched here to its lock before this call, or to null if it had none, so a
        // conflict can restore the state at entry.
        Map<ContentId, LockInfo> rollbackInfo = new HashMap<ContentId, LockInfo>();
        synchronized (locks) {
            for (int i = 0; i < ids.length; i++) {
                ContentId lockId = getUnversionedContentId(ids[i]);

                // getLock treats an expired lock as absent and removes it. A live lock held by someone
                // else conflicts; the caller's own lock is renewed.
                LockInfo oldLockInfo = getLock(lockId, caller);
                if (oldLockInfo != null && !holdsLock(oldLockInfo, caller)) {
                    // Removes the locks this call already placed (indices 0..i-1) and restores the
                    // caller's earlier locks before throwing. For i = 0 the index is -1 and nothing is removed.
                    forcedUnlock(ids, i - 1, caller);
                    // Ids with no earlier lock are dropped, their new locks already removed; the
                    // rest get the caller's earlier locks back. Example: ids [A, B], caller
                    // already holding A, another subject holding B: at i = 1 the new A is removed
                    // and the old A lock restored.
                    rollbackInfo.values().removeAll(Collections.singleton(null));
                    locks.putAll(rollbackInfo);
                    throw new CMSConflictException(40902, "already locked " + lockId);
                }
                // Only the first sight of a repeated id is recorded, so rollback restores the lock
                // from before this call, not one placed earlier in the loop.
                if (!rollbackInfo.containsKey(lockId)) {
                    rollbackInfo.put(lockId, oldLockInfo);
                }

                // The stored LockInfo holds the unversioned id, as a LockInfo does on the wire (stealLocks compares).
                LockInfo lockInfo = new StdLockInfo(lockId, caller, now + expireTimeoutMillis);
                locks.put(lockId, lockInfo);
            }
        }
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#unlock(com.dorvavia.service.cm.api.ContentId[],
     *      com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public void unlock(ContentId[] ids, CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        // No rollback here: a failure leaves earlier ids in the array already unlocked.
        synchronized (locks) {
            for (int i = 0; i < ids.length; i++) {
                ContentId lockId = getUnversionedContentId(ids[i]);
                // Reads the map directly, so an expired lock of the caller is still removed, and
                // an expired lock of someone else still fails with 40902.
                LockInfo info = locks.get(lockId);
                if (info == null) {
                    throw new CMSConflictException(40400, "no lock for " + lockId);
                }
                if (holdsLock(info, caller)) {
                    locks.remove(lockId);
                } else {
                    throw new CMSConflictException(40902, "lock expired for " + lockId);
                }
            }
        }
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#stealLocks(com.dorvavia.service.cm.api.lock.LockInfo[],
     *      com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public void stealLocks(LockInfo[] oldLocks, CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        synchronized (locks) {
            // Holds each replaced lock by id so a later failure can put the earlier holders back.
            Map rollbackInfo = new HashMap(oldLocks.length);
            for (int l = 0; l < oldLocks.length; l++) {
                // Looks up the supplied lock's id as given, without unversioning, and requires the
                // whole stored LockInfo to equal the supplied one.
                LockInfo oLock = locks.get(oldLocks[l].getLocked());
                if (oLock == null || !oldLocks[l].equals(oLock)) {
                    if (oLock != null) {
                        locks.putAll(rollbackInfo);
                        throw new CMSConflictException(40902,
                                "Supplied lock does not equal lock in server " + oLock + "!=" + oldLocks[l]);
                    } else {
                        locks.putAll(rollbackInfo);
                        throw new CMSConflictException(40400,
                                "No such lock in server " + oldLocks[l]);
                    }
                }
                ContentId lockId = oLock.getLocked();
                // The new holder keeps the old expiry time, so stealing does not extend the lock.
                LockInfo nLock = new StdLockInfo(lockId, caller, oLock.getLockTimeoutTime());
                rollbackInfo.put(lockId, oLock);
                locks.put(lockId, nLock);
            }
        }
    }

    protected void forcedUnlock(ContentId[] ids, int toIndex, CMSubject caller) throws CMSServerException,
            CMSSecurityException, CMSConflictException {
        synchronized (locks) {
            // Removes indices 0 through toIndex whoever holds them; a negative toIndex removes
            // nothing.
            for (int i = 0; i < ids.length && i <= toIndex; i++) {
                ContentId lockId = getUnversionedContentId(ids[i]);
                locks.remove(lockId);
            }
        }
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#getLock(com.dorvavia.service.cm.api.ContentId,
     *      com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public LockInfo getLock(ContentId id, CMSubject caller) throws CMSServerException, CMSSecurityException {
        ContentId lockId = getUnversionedContentId(id);
        synchronized (locks) {
            LockInfo lockInfo = locks.get(lockId);
            if (lockInfo == null) {
                return null;
            }
            // Even this read shrinks the map by removing an expired entry.
            if (hasExpired(lockInfo)) {
                locks.remove(lockId);
                return null;
            }
            return lockInfo;
        }
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#getActiveLocks(com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public LockInfo[] getActiveLocks(CMSubject caller) throws CMSServerException, CMSSecurityException {
        ArrayList<LockInfo> activeLocks = new ArrayList<LockInfo>();
        synchronized (locks) {
            // Expired locks are left out of the result but stay in the map.
            for (LockInfo lock : locks.values()) {
                if (!hasExpired(lock)) {
                    activeLocks.add(lock);
                }
            }
        }
        return activeLocks.toArray(new LockInfo[activeLocks.size()]);
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#getLocks(com.dorvavia.service.cm.api.ContentId[],
     *      com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public LockInfo[] getLocks(ContentId[] ids, CMSubject caller) throws CMSServerException, CMSSecurityException {
        LockInfo[] result = new LockInfo[ids.length];
        // Each id is read under its own synchronized block, so the array is not one snapshot;
        // missing or expired ids give null.
        for (int i = 0; i < ids.length; i++) {
            result[i] = getLock(ids[i], caller);
        }
        return result;
    }

    /**
     * Checks if the supplied Locker holds the lock.
     * 
     * @param info
     * @param caller
     * @return true if the caller identifies the Locker.
     */
    public boolean holdsLock(LockInfo info, CMSubject caller) {
        // A missing lock, one with no locker, or one whose locker has no principal counts as held
        // by anyone; otherwise principals must be equal, and a null caller fails.
        if (info == null) {
            return true;
        }
        if (info.getLocker() == null) {
            return true;
        }
        if (info.getLocker().getPrincipal() == null) {
            return true;
        }
        if (caller == null) {
            return false;
        }
        return info.getLocker().getPrincipal().equals(caller.getPrincipal());
    }

    public boolean hasExpired(LockInfo lockInfo) {
        // Strictly less than: a lock whose timeout equals the current millisecond is still live.
        return lockInfo.getLockTimeoutTime() < System.currentTimeMillis();
    }

    /**
     * Throws if the given content has no active lock.
     */
    public void assertLocked(ContentId id, CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        // Only the presence of an unexpired lock is checked, not who holds it.
        ContentId lockId = getUnversionedContentId(id);
        LockInfo lock = getLock(lockId, caller);
        if (lock == null) {
            throw new CMSConflictException(40900, "no lock for " + lockId);
        } else if (hasExpired(lock)) {
            synchronized (locks) {
                locks.remove(lockId, lock);
            }
            throw new CMSConflictException(40902, "lock expired for " + lockId);
        }
    }

    /**
     * @see com.dorvavia.service.cm.api.lock.LockService#assertLocked(com.dorvavia.service.cm.api.ContentId[],
     *      com.dorvavia.service.cm.api.CMSubject)
     */
    @Override
    public void assertLocked(ContentId[] ids, CMSubject caller) throws CMSServerException, CMSSecurityException,
            CMSConflictException {
        // Stops at the first failing id, leaving later ids unchecked.
        for (int i = 0; i < ids.length; i++) {
            assertLocked(ids[i], caller);
        }
    }

    protected synchronized void cleanExpiredLocksIfNeeded() {
        long now = System.currentTimeMillis();
        // Example: with lastCleanTime 1000, a call at 301001 sweeps and records 301001, while one
        // at 301000 does not.
        if (lastCleanTime + cleanInterval < now) {
            lastCleanTime = now;
            cleanExpiredLocks(); // clean all in a single sync section
        }
    }

    protected synchronized void cleanExpiredLocks() {
        synchronized (locks) {
            // Removal goes through the key iterator, which the map permits during iteration,
            // unlike removing through the map itself.
            for (Iterator iter = locks.keySet().iterator(); iter.hasNext();) {
                ContentId id = (ContentId) iter.next();
                LockInfo lock = locks.get(id);
                if (hasExpired(lock)) {
                    iter.remove();
                }
            }
        }
    }
}
