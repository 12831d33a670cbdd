package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.ServiceUnavailableCMException;

/** 
 * This exception wraps a {@link com.dorvavia.ejb.cm.LockException} which is
 * thrown from an EJB interface. 
 * 
 * This exception indicates that a temporary error makes it impossible to
 * proceed with the operation.
 */
public class ServiceUnavailableLockException extends LockException
    implements ServiceUnavailableCMException
{
    /**
     * The type is always -1 here, because the single-argument LockException constructor is used.
     */
    public ServiceUnavailableLockException(com.dorvavia.ejb.cm.LockException e)
    {
        super(e);
    }
}
