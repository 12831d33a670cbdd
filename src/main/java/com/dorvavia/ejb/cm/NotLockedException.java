/*
 * Lock exception for content that is not locked, recording both the optional LockInfo and the
 * ContentId concerned; every constructor funnels into the three-argument one.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;

public class NotLockedException extends LockException {
    private static final long serialVersionUID = -9103967234059822682L;

	private ContentId contentId;
	
    public NotLockedException (String message) {	
        this(message, null, null);
    }
    
    /**
     * When lock info is given, the content id is taken from its locked content; otherwise the id
     * is left null.
     */
    public NotLockedException (String message, LockInfo lockInfo) {	
        this(message, lockInfo, 
        		lockInfo != null ? lockInfo.getLocked() : null);
    }      

    public NotLockedException (String message, ContentId contentId) {	
        this(message, null, contentId);
    }      

    public NotLockedException (String message, LockInfo lockInfo, ContentId contentId) {	
        super(message, lockInfo);
        
        this.contentId = contentId;
    }
    
    public ContentId getContentId() {
		return contentId;
	}
}
