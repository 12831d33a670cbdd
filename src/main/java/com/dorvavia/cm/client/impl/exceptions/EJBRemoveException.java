package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.ContentOperationFailedException;

import javax.ejb.RemoveException;

/** 
 * This exception wraps a {@link RemoveException} which is thrown from an
 * EJB interface. 
 */
public class EJBRemoveException extends ContentOperationFailedException {
    /**
     * The message is the wrapped exception's toString, and the cause is e itself.
     */
    public EJBRemoveException(RemoveException e) {
        super(e.toString(), null, e);
    }

    /**
     * The cast holds because the only constructor sets a RemoveException as cause.
     */
    public RemoveException getOriginalRemoveException() {
        return (RemoveException) getCause();
    }
}
