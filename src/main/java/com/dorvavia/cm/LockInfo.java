package com.dorvavia.cm;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;

import java.io.Serializable;
import java.util.Date;

/**
 * Class with information about the lock on a ContentId; who has locked it and
 * the time out.
 */
@PublicApi
public class LockInfo implements Serializable {
    private static final long serialVersionUID = 7740502211801271489L;

    /**
     * The default lock timeout value.
     */
    public static final long DEFAULT_LOCK_TIMEOUT = 0;

    protected Caller locker;

    protected ContentId locked;

    protected long lockTimeoutTime;

    /**
     * @return true if the LockInfo is a lock belonging to the caller. Returns
     *         false if the LockInfo is null since no lock exists. Returns true
     *         if LockInfo isn't null but the lock hasn't an owner
     */
    public static boolean isLockedBy(LockInfo lockInfo, Caller caller) {
        // A null LockInfo means no lock exists, so this gives false even though an ownerless lock
        // would give true.
        return lockInfo != null && lockInfo.isLockedBy(caller);
    }

    public static boolean isLockedBy(LockInfo lockInfo, int version, Caller caller) {
        return lockInfo != null && lockInfo.isLockedBy(version, caller);
    }

    /**
     * A null LockInfo gives false here too, although a lock on UNDEFINED_VERSION matches every
     * version.
     */
    public static boolean isLockedVersion(LockInfo lockInfo, int version) {
        return lockInfo != null && lockInfo.isLockedVersion(version);
    }

    /**
     * Builds an ownerless lock that never times out. Throws NullPointerException if id is null.
     */
    public static LockInfo createUnversionedLock(ContentId id) {
        Caller locker = null;
        ContentId locked = id;
        // A versioned id is rebuilt as a plain ContentId, because isUnversionedLock requires the
        // locked id to report UNDEFINED_VERSION.
        if (locked.getVersion() != VersionedContentId.UNDEFINED_VERSION) {
            locked = new ContentId(id);
        }

        // Long.MAX_VALUE keeps hasExpired false for any clock value.
        long lockTimeoutTime = Long.MAX_VALUE;

        return new LockInfo(locker, locked, lockTimeoutTime);
    }

    /**
     * Creates a LockInfo with the specified locker, lock id and timeout. The
     * locker may be null which means the content is locked by nobody.
     */
    public LockInfo(Caller locker, ContentId locked, long lockTimeoutTime) {
        this.locker = locker;
        this.locked = locked;
        this.lockTimeoutTime = lockTimeoutTime;
    }

    /**
     * Returns the {@link Caller} locking the content or null if nobody is
     * locking the content.
     */
    public Caller getLocker() {
        return locker;
    }

    /**
     * @return true if the LockInfo is a lock belonging to the caller. Returns
     *         true if the lock hasn't an owner
     */
    public boolean isLockedBy(Caller caller) {
        // An ownerless lock counts as held by every caller, including a null caller.
        if (locker == null) {
            return true;
        }

        // The same user is not enough; the session keys must match too. Two null keys match, and a
        // null key never matches a non-null one.
        if (isLockedByUser(caller)) {
            String lockerSessionKey = locker.getSessionKey();
            String callerSessionKey = caller.getSessionKey();

            if (lockerSessionKey == null) {
                if (callerSessionKey == null) {
                    return true;
                } else {
                    // mismatched calls
                    return false;
                }
            } else { // lockerSessionKey != null
                if (lockerSessionKey.equals(callerSessionKey)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if version is the locked version.
     */
    public boolean isLockedVersion(int version) {
        // A lock on UNDEFINED_VERSION covers every version; otherwise only the exact version
        // matches.
        int lockedVersion = locked.getVersion();
        if (lockedVersion != VersionedContentId.UNDEFINED_VERSION) {
            if (lockedVersion != version) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if version is the locked version and if the version is
     * locked by the supplied caller.
     *
     * @param version
     *            version that should be locked by caller
     */
    public boolean isLockedBy(int version, Caller caller) {
        return isLockedBy(caller) && isLockedVersion(version);
    }

    public boolean isLockedByUser(Caller caller) {
        if (this.locker == null) {
            return true;
        }

        // This point is reached only when the lock has an owner, so a null caller can never hold
        // it.
        if (caller == null) {
            return false;
        }

        // Compares user ids only; isLockedBy(Caller) adds the session key check.
        if (this.locker.getUserId().equals(caller.getUserId())) {
            return true;
        } else {
            return false;
        }
    }

    public ContentId getLocked() {
        return locked;
    }

    /**
     * Equivalent to getLocked().getVersion().
     */
    public int getLockedVersion() {
        return locked.getVersion();
    }

    /**
     * Returns the time when the lock will be timed out or 'never' if the lock
     * will never time out.
     */
    public long getLockTimeoutTime() {
        return lockTimeoutTime;
    }

    /**
     * Returns true if the lock has expired; its timeout time is before now.
     */
    public boolean hasExpired() {
        // A timeout equal to the current time does not count as expired yet.
        return lockTimeoutTime < System.currentTimeMillis();
    }

    /**
     * True only for the exact shape createUnversionedLock builds: no owner, UNDEFINED_VERSION and
     * a Long.MAX_VALUE timeout.
     */
    public boolean isUnversionedLock() {
        return locker == null
                && locked.getVersion() == VersionedContentId.UNDEFINED_VERSION
                && lockTimeoutTime == Long.MAX_VALUE;
    }

    /**
     * Returns a String in a format suitable for debugging.
     */
    @Override
    public String toString() {
        // An unversioned lock prints its Long.MAX_VALUE timeout as a far-future date.
        return "LockInfo("
                + locker
                + ", "
                + locked
                + ", "
                + new Date(lockTimeoutTime) + ")";
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the timeout. Equal locks still hash equally,
        // because equals compares the same three fields.
        return (ObjectUtil.hash(locked) ^ ObjectUtil.hash(locker))
                ^ (int) lockTimeoutTime;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof LockInfo) {
            LockInfo otherLockInfo = (LockInfo) other;
            return ObjectUtil.equals(locker, otherLockInfo.getLocker())
                    && lockTimeoutTime == otherLockInfo.getLockTimeoutTime()
                    && ObjectUtil.equals(locked, otherLockInfo.getLocked());
        } else {
            return false;
        }
    }
}
