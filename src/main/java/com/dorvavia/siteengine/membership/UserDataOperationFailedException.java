package com.dorvavia.siteengine.membership;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An exception indicating that the requested operation on the
 * user data failed.
 */
@PublicApi
public class UserDataOperationFailedException extends Exception {

    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new UserDataOperationFailedException.
     *
     * @param message The message of the exception.
     * @param cause The cause of the exception.
     */
    public UserDataOperationFailedException(String message, Throwable cause) {
        // UserDataManagerImpl wraps CM errors in this exception. Security errors get a generic
        // program error message.
        super(message, cause);
    }

    /**
     * Constructs a new UserDataOperationFailedException.
     *
     * @param message The message of the exception.
     */
    public UserDataOperationFailedException(String message) {
        super(message);
    }

    /**
     * Constructs a new UserDataOperationFailedException.
     *
     * @param cause The cause of the exception.
     */
    public UserDataOperationFailedException(Throwable cause) {
        super(cause);
    }
}
