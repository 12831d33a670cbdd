package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.ServiceUnavailableCMException;

import javax.ejb.FinderException;

/** 
 * This exception wraps a {@link FinderException} which is thrown from an
 * EJB interface. 
 *
 * This exception indicates that a temporary error makes it impossible to
 * proceed with the operation.
 */
public class ServiceUnavailableFinderException extends
    EJBFinderException implements ServiceUnavailableCMException {
    /**
     * The marker interface lets callers treat this as a temporary failure while it remains an
     * EJBFinderException.
     */
    public ServiceUnavailableFinderException(FinderException e) {
        super(e);
    }
}
