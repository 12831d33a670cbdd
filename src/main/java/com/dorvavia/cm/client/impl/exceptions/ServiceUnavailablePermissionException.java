package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.client.ServiceUnavailableCMException;

/** 
 * This exception indicates that a temporary error makes it impossible to
 * proceed with the operation.
 */
public class ServiceUnavailablePermissionException extends OperationNotAllowedException
    implements ServiceUnavailableCMException
{
    /**
     * Unlike its siblings this class wraps no specific exception. The root cause is whatever the
     * caller supplies.
     */
    public ServiceUnavailablePermissionException (String message, Throwable rootCause) {
        super(message, rootCause);
    }
    
    /**
     * Without a root cause, getCause has nothing to return.
     */
    public ServiceUnavailablePermissionException(String message) {
        super(message);
    }
}
