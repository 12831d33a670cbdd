package com.dorvavia.service.cm.api.lock;

import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;

/**
 * A lock on a content: what is locked, by whom and until when.
 */
public interface LockInfo
{
    public ContentId getLocked();

    public CMSubject getLocker();

    /**
     * The time in milliseconds when the lock expires.
     */
    public long getLockTimeoutTime();
}
