/*
 * Rebuilds an ObjectNotFoundException with the same message and a cause passed through
 * SerializableException.safeCause. writeReplace serializes it as an
 * EjbObjectNotFoundExceptionTransport carrying only message and cause.
 */
package com.dorvavia.service.cm.remote.http.exception;

import com.dorvavia.service.cm.api.SerializableException;

import javax.ejb.ObjectNotFoundException;

public class EjbObjectNotFoundException extends ObjectNotFoundException
{
    private static final long serialVersionUID = 1L;

    public EjbObjectNotFoundException(ObjectNotFoundException e)
    {
        super(e.getMessage());
        initCause(SerializableException.safeCause(e.getCause()));
    }

    /**
     * Used by the transport's readResolve; the cause is attached as received.
     */
    EjbObjectNotFoundException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }

    private Object writeReplace()
    {
        return new EjbObjectNotFoundExceptionTransport(getMessage(), getCause());
    }
}
