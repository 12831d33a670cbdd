/*
 * Serialized form of EjbCreateException; readResolve turns the received message and cause back
 * into an EjbCreateException, so readers never get this class.
 */
package com.dorvavia.service.cm.remote.http.exception;

import java.io.Serializable;

public class EjbCreateExceptionTransport implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _message;
    private Throwable _cause;

    EjbCreateExceptionTransport(String message, Throwable cause)
    {
        _message = message;
        _cause = cause;
    }

    private Object readResolve()
    {
        return new EjbCreateException(_message, _cause);
    }
}
