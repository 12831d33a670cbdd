package com.dorvavia.service.cm.api;

import com.dorvavia.service.cm.api.lock.LockInfo;

/**
 * A conflict with the content's state, e.g. a lock held by another caller (status 409xx).
 */
public class CMSConflictException extends CMSApplicationException
{
    private static final long serialVersionUID = -1L;

    /** The conflicting lock, if known. */
    private final LockInfo _lockInfo;

    public CMSConflictException(int statusCode)
    {
        this(statusCode, "Status " + statusCode, (LockInfo) null);
    }

    public CMSConflictException(int statusCode, String message)
    {
        this(statusCode, message, (LockInfo) null);
    }

    public CMSConflictException(int statusCode, String message, Throwable cause)
    {
        super(statusCode, message, cause);
        _lockInfo = null;
    }

    public CMSConflictException(int statusCode, String message, LockInfo lockInfo)
    {
        super(statusCode, message);
        _lockInfo = lockInfo;
    }

    /** Returns the conflicting lock, or null. */
    public LockInfo getLockInfo()
    {
        return _lockInfo;
    }
}
