/*
 * Serialized form of EjbFinderException; readResolve turns the received message and cause back
 * into an EjbFinderException, so readers never get this class.
 */
package com.dorvavia.service.cm.remote.http.exception;

import java.io.Serializable;

public class EjbFinderExceptionTransport implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _message;
    private final Throwable _cause;

    public EjbFinderExceptionTransport(String message, Throwable cause)
    {
        _message = message;
        _cause = cause;
    }

    private Object readResolve()
    {
        return new EjbFinderException(_message, _cause);
    }
}
