/*
 * Serialized form of EjbObjectNotFoundException; readResolve rebuilds the exception from the
 * received message and cause, so readers never get this class.
 */
package com.dorvavia.service.cm.remote.http.exception;

import java.io.Serializable;

public class EjbObjectNotFoundExceptionTransport implements Serializable
{
    /**
     * Both ends of the stream must use this same non-default id.
     */
    private static final long serialVersionUID = 6443292735493680412L;

    private final String _message;
    private final Throwable _cause;

    EjbObjectNotFoundExceptionTransport(String message, Throwable cause)
    {
        _message = message;
        _cause = cause;
    }

    private Object readResolve()
    {
        return new EjbObjectNotFoundException(_message, _cause);
    }
}
