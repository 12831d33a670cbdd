/*
 * Rebuilds a RemoveException with the same message and a cause passed through
 * SerializableException.safeCause. writeReplace serializes it as an EjbRemoveExceptionTransport
 * carrying just message and cause.
 */
package com.dorvavia.service.cm.remote.http.exception;

import com.dorvavia.service.cm.api.SerializableException;

import javax.ejb.RemoveException;

public class EjbRemoveException extends RemoveException
{
    private static final long serialVersionUID = 1L;

    public EjbRemoveException(RemoveException e)
    {
        super(e.getMessage());
        initCause(SerializableException.safeCause(e.getCause()));
    }

    /**
     * Used by the transport's readResolve; the cause is attached without filtering.
     */
    EjbRemoveException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }

    private Object writeReplace()
    {
        return new EjbRemoveExceptionTransport(getMessage(), getCause());
    }
}
