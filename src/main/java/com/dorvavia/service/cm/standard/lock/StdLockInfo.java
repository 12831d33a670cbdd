package com.dorvavia.service.cm.standard.lock;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.standard.StdCMSDataObject;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Standard implementation of the {@link com.dorvavia.service.cm.api.lock.LockInfo} interface.
 */
public class StdLockInfo extends StdCMSDataObject implements LockInfo
{
    private static final long serialVersionUID = -1;

    /** The id of the content item the locker locks. */
    protected ContentId _locked;

    /** The CMS subject that holds the lock. */
    protected CMSubject _locker;

    /** Lock will be lost when {@link System} time is greater than this value. */
    protected long _lockTimeout;

    /**
     * Cached hash code, where 0 means "not yet computed". A hash that really comes out as 0 is
     * recomputed on every call. Volatile, so a value cached by one thread is seen by others.
     */
    private volatile int _hashCode;

    /**
     * Default constructor.
     */
    public StdLockInfo()
    {
    }

    /**
     * Constructor.
     * 
     * @param locked
     *            the id of the locked content item
     * @param locker
     *            the CMS subject that holds the lock
     */
    public StdLockInfo(ContentId locked, CMSubject locker, long timeoutTime)
            throws IllegalArgumentException
    {
        _locked = locked;
        _locker = locker;
        _lockTimeout = timeoutTime;
    }

    /**
     * @throws IOException
     *             exception occured when stream was read.
     */
    public StdLockInfo(DataInput in) throws IOException
    {
        readObjectData(in);
    }

    /**
     * Set the id of the content item the locker locks.
     */
    public void setLocked(ContentId locked)
    {
        _locked = locked;
        // Every setter resets the cache so that the next hashCode() call reflects the new field
        // values.
        _hashCode = 0;
    }

    /**
     * Set the CMS subject that holds the lock.
     */
    public void setLocker(CMSubject locker)
    {
        _locker = locker;
        _hashCode = 0;
    }

    /**
     * Set when lock will be lost.
     * 
     * @param lockTimeoutTime
     *            Value obtained by calling {@link System#currentTimeMillis()}.
     */
    public void setLockTimeoutTime(long lockTimeoutTime)
    {
        _lockTimeout = lockTimeoutTime;
        _hashCode = 0;
    }

    /**
     * @return id of the content item.
     */
    public ContentId getLocked()
    {
        return _locked;
    }

    /**
     * @return the CMS subject that holds the lock.
     */
    public CMSubject getLocker()
    {
        return _locker;
    }

    /**
     * @return Value obtained by calling {@link System#currentTimeMillis()}.
     */
    public long getLockTimeoutTime()
    {
        return _lockTimeout;
    }

    public int hashCode()
    {
        if (_hashCode == 0)
        {
            int result = 4711;
            result = 37 * result + ObjectUtil.hash(_locked);
            result = 37 * result + ObjectUtil.hash(_locker);
            // Folds the long into an int by XOR-ing its high and low 32 bits. For example,
            // 0x100000005L gives 1 ^ 5 = 4.
            result = 37 * result + (int) (_lockTimeout >> 32 ^ _lockTimeout);

            _hashCode = result;
        }

        return _hashCode;
    }

    public boolean equals(Object other)
    {
        if (other instanceof LockInfo)
        {
            LockInfo oLockInfo = (LockInfo) other;

            // The hash codes are compared first as a cheap reject. The field comparisons then
            // decide equality.
            return hashCode() == oLockInfo.hashCode() && _lockTimeout == oLockInfo.getLockTimeoutTime()
                    && ObjectUtil.equals(_locker, oLockInfo.getLocker())
                    && ObjectUtil.equals(_locked, oLockInfo.getLocked());
        }
        return false;
    }

    /**
     * Return a string representation of the object.
     * 
     * @return a string representation of the object
     */
    public String toString()
    {
        return "LockInfo(" + "LOCKED:" + ObjectUtil.toString(_locked) + ", LOCKER:"
                + ObjectUtil.toString(_locker) + ", TIMEOUT:" + TimeUtil.toString(_lockTimeout) + ")";
    }

    public void writeObjectData(DataOutput out) throws IOException
    {
        StdCMSObjectBroker.writeLockInfo(out, false, this);
    }

    public void readObjectData(DataInput in) throws IOException
    {
        // A class version mismatch fails here, before any field is read. The fields must be read
        // in the order StdCMSObjectBroker.writeLockInfo writes them: timeout, locked id, then
        // locker.
        StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.LOCKINFO_CLASS_VERSION_ID, in.readInt());

        _lockTimeout = in.readLong();
        _locked = StdCMSObjectBroker.readContentId(in, true);
        _locker = StdCMSObjectBroker.readCMSubject(in, true);
    }

}
