/*
 * Serialized form of EjbDuplicateKeyException; readResolve rebuilds the exception from the
 * received message and cause, so readers never get this class.
 */
package com.dorvavia.service.cm.remote.http.exception;

import java.io.Serializable;

public class EjbDuplicateKeyExceptionTransport implements Serializable
{
    /**
     * Both ends of the stream must use this same non-default id.
     */
    private static final long serialVersionUID = -5164519370633457726L;

    private final String _message;
    private final Throwable _cause;

    EjbDuplicateKeyExceptionTransport(String message, Throwable cause)
    {
        _message = message;
        _cause = cause;
    }

    private Object readResolve()
    {
        return new EjbDuplicateKeyException(_message, _cause);
    }
}
