/*
 * Rebuilds a FinderException with the same message and a cause passed through
 * SerializableException.safeCause. writeReplace serializes it as an EjbFinderExceptionTransport
 * carrying just message and cause.
 */
package com.dorvavia.service.cm.remote.http.exception;

import com.dorvavia.service.cm.api.SerializableException;

import javax.ejb.FinderException;

public class EjbFinderException extends FinderException
{
    private static final long serialVersionUID = 1L;

    public EjbFinderException(FinderException e)
    {
        super(e.getMessage());
        initCause(SerializableException.safeCause(e.getCause()));
    }

    /**
     * Used by the transport's readResolve; the cause is attached without filtering.
     */
    EjbFinderException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }

    private Object writeReplace()
    {
        return new EjbFinderExceptionTransport(getMessage(), getCause());
    }
}
