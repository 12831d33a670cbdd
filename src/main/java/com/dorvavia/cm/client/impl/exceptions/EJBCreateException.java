package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.ContentOperationFailedException;

import javax.ejb.CreateException;

/** 
 * This exception wraps a {@link CreateException} which is thrown from an
 * EJB interface. 
 */
public class EJBCreateException extends ContentOperationFailedException {
    /**
     * The message is the wrapped exception's toString, and the cause is e itself.
     */
    public EJBCreateException(CreateException e) {
        super(e.toString(), null, e);
    }

    /**
     * The cast holds because the only constructor sets a CreateException as cause.
     */
    public CreateException getOriginalCreateException() {
        return (CreateException) getCause();
    }
}
