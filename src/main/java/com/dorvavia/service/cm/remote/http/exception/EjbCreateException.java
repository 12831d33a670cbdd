/*
 * Carries a CreateException across Java serialization: writeReplace swaps it for a transport
 * object holding only the message and cause, and that object's readResolve rebuilds an
 * EjbCreateException, so the stack trace is not sent.
 */
package com.dorvavia.service.cm.remote.http.exception;

import com.dorvavia.service.cm.api.SerializableException;

import java.io.ObjectStreamException;

import javax.ejb.CreateException;

public class EjbCreateException extends CreateException
{
    private static final long serialVersionUID = 1L;

    public EjbCreateException(CreateException e)
    {
        super(e.getMessage());
        // The super constructor takes only a message, so the cause is attached here, after passing
        // through SerializableException.safeCause.
        initCause(SerializableException.safeCause(e.getCause()));
    }

    EjbCreateException(String message, Throwable cause)
    {
        super(message);
        initCause(cause);
    }

    private Object writeReplace() throws ObjectStreamException
    {
        return new EjbCreateExceptionTransport(getMessage(), getCause());
    }
}
