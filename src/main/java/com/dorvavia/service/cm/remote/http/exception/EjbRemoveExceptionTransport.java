/*
 * Serialized form of EjbRemoveException; readResolve turns the received message and cause back
 * into an EjbRemoveException, so readers never get this class.
 */
package com.dorvavia.service.cm.remote.http.exception;

import java.io.Serializable;

public class EjbRemoveExceptionTransport implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Throwable _cause;
    private final String _message;

    EjbRemoveExceptionTransport(String message, Throwable cause)
    {
        _message = message;
        _cause = cause;
    }

    private Object readResolve()
    {
        return new EjbRemoveException(_message, _cause);
    }
}
