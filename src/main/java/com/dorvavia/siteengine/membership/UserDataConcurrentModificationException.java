package com.dorvavia.siteengine.membership;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An exception indicating that another user has modified the same user data 
 * (that your are trying to get access to).
 */
@PublicApi
public class UserDataConcurrentModificationException extends Exception {
    
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new UserDataConcurrentModificationException.
	 * @param message The message of the exception.
	 * @param cause The cause of the exception.
	 */
    public UserDataConcurrentModificationException(String message, Throwable cause) {
        // This is a checked exception, so commit callers must handle it apart from
        // UserDataOperationFailedException.
        super(message, cause);
    }
    
    /**
	 * Creates a new UserDataConcurrentModificationException.
     * @param message The message of the exception.
     */
    public UserDataConcurrentModificationException(String message) {
        super(message);
    }
    
    /**
	 * Creates a new UserDataConcurrentModificationException.
     * @param cause The cause of the exception.
     */
    public UserDataConcurrentModificationException(Throwable cause) {
        super(cause);
    }
}
