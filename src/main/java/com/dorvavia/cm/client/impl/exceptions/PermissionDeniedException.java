package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.OperationNotAllowedException;

/** 
 * This exception wraps a {@link com.dorvavia.user.server.PermissionDeniedException}
 * which is thrown from an EJB interface. 
 */
public class PermissionDeniedException extends OperationNotAllowedException {
    /**
     * The message is the wrapped exception's toString. The server exception is kept as cause for
     * getOriginalPermissionDeniedException.
     */
    public PermissionDeniedException(com.dorvavia.user.server.PermissionDeniedException e) {
        super(e.toString(), null, e);
    }

    /**
     * The cast holds because the only constructor sets this type as cause.
     */
    public com.dorvavia.user.server.PermissionDeniedException getOriginalPermissionDeniedException() {
        return (com.dorvavia.user.server.PermissionDeniedException) getCause();
    }
}
