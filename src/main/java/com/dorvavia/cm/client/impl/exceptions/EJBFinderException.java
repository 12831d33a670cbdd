package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.ContentOperationFailedException;

import javax.ejb.FinderException;

/** 
 * This exception wraps a {@link FinderException} which is thrown from an
 * EJB interface. 
 */
public class EJBFinderException extends ContentOperationFailedException {
    /**
     * Built from a message alone there is no cause, so getOriginalFinderException returns null.
     */
    public EJBFinderException(String message) {
        super(message);
    }

    public EJBFinderException(FinderException e) {
        super(e.toString(), null, e);
    }

    /**
     * Returns the FinderException passed to the second constructor.
     */
    public FinderException getOriginalFinderException() {
        return (FinderException) getCause();
    }
}
