/*
 * Wraps the server-side LockException as the cause and takes the message from its toString. Lock
 * details come from that wrapped exception: getLockInfo reads the cause each time it is called. An
 * int type code records why the lock check failed, either one of the TYPE constants or -1 when no
 * reason was given.
 */
package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.client.LockAssertException;

/** 
 * This exception wraps a {@link com.dorvavia.ejb.cm.LockException} which is
 * thrown from an EJB interface. 
 */
public class LockException extends LockAssertException {
    private static final long serialVersionUID = 1L;
    
    static public final int TYPE_NOT_LOCKED = 0;
    static public final int TYPE_UNKNOWN_CALLER = 1;
    static public final int TYPE_READONLY_CONTENT = 2;
        
    /**
     * Set only by the constructors; -1 is the value used when no TYPE constant applies.
     */
    private int type = -1; // unspecified
    
    public LockException(com.dorvavia.ejb.cm.LockException e, int type) {
        super(e.toString(), null, e);
        this.type = type;
    }
    
    /**
     * Used when the reason is not known; getType then returns -1.
     */
    public LockException(com.dorvavia.ejb.cm.LockException e) {
        this(e, -1);
    }
    
    public com.dorvavia.ejb.cm.LockException getOriginalLockException() {
        return (com.dorvavia.ejb.cm.LockException) getCause();
    }

    @Override
    public LockInfo getLockInfo() {
        // Casts the cause on each call, so it depends on the cause set in the constructor.
        return getOriginalLockException().getLockInfo();
    }

    public int getType() {
        return type;
    }
}
