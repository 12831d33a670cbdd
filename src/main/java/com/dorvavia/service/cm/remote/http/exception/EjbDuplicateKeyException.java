/*
 * Rebuilds any CreateException as a DuplicateKeyException with the same message and a cause passed
 * through SerializableException.safeCause. writeReplace sends it as an
 * EjbDuplicateKeyExceptionTransport carrying only message and cause.
 */
package com.dorvavia.service.cm.remote.http.exception;

import com.dorvavia.service.cm.api.SerializableException;

import java.io.ObjectStreamException;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;

public class EjbDuplicateKeyException extends DuplicateKeyException
{
    private static final long serialVersionUID = 1L;

    public EjbDuplicateKeyException(CreateException e)
    {
        super(e.getMessage());
        initCause(SerializableException.safeCause(e.getCause()));
    }

    /**
     * Used by the transport's readResolve, which already holds a filtered cause, so the cause is
     * attached unchanged.
     */
    EjbDuplicateKeyException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new EjbDuplicateKeyExceptionTransport(getMessage(), getCause());
    }
}
