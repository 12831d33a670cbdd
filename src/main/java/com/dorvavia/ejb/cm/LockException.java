/*
 * Checked exception for lock failures that can carry the LockInfo of the lock involved; the
 * message-only constructor leaves that info null.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.LockInfo;

import java.io.Serializable;

public class LockException extends Exception implements Serializable {
    private static final long serialVersionUID = -9108330660180672181L;

	private LockInfo lockInfo;
	
    public LockException (String message) {	
        this(message, null);
    }
    
    public LockException (String message, LockInfo lockInfo) {	
        super(message);
        this.lockInfo = lockInfo;
    }
	
	public LockInfo getLockInfo() {
		return lockInfo;
	}
}
