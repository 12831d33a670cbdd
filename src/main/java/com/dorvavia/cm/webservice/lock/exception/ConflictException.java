/*
 * A checked exception that carries the lock details found for each content id, together with a
 * reason message and the CMSConflictException it wraps as its cause.
 */
package com.dorvavia.cm.webservice.lock.exception;

import com.dorvavia.cm.webservice.lock.WebServiceLockInfo;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.ContentId;

import java.util.HashMap;

public class ConflictException extends Exception {

    private final HashMap<ContentId, WebServiceLockInfo> _locks;

    public ConflictException(HashMap<ContentId, WebServiceLockInfo> locks, String reason, CMSConflictException e) {
        super(reason, e);
        _locks = locks;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public HashMap<ContentId, WebServiceLockInfo> getLocks() {
        return _locks;
    }
}
