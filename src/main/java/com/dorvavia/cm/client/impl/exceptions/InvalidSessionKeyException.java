package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.OperationNotAllowedException;

/** 
 * This exception wraps a {@link com.dorvavia.user.server.InvalidSessionKeyException}
 * which is thrown from an EJB interface. 
 */
public class InvalidSessionKeyException extends OperationNotAllowedException {
    /**
     * The message is the wrapped exception's toString. The server exception is kept as cause for
     * getOriginalInvalidSessionKeyException.
     */
    public InvalidSessionKeyException(
            com.dorvavia.user.server.InvalidSessionKeyException e) {
        super(e.toString(), null, e);
    }

    /**
     * The cast holds because the only constructor sets this type as cause.
     */
    public com.dorvavia.user.server.InvalidSessionKeyException 
            getOriginalInvalidSessionKeyException() {
        return (com.dorvavia.user.server.InvalidSessionKeyException) getCause();
    }
}
