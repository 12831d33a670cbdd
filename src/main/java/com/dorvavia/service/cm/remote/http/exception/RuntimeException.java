/*
 * Copies a java.lang.RuntimeException into this class, keeping its message and a cause filtered
 * through SerializableException.safeCause. The simple name shadows java.lang.RuntimeException
 * here, hence the qualified references.
 */
package com.dorvavia.service.cm.remote.http.exception;

import com.dorvavia.service.cm.api.SerializableException;

public class RuntimeException extends java.lang.RuntimeException
{
    private static final long serialVersionUID = 1002336717621134887L;

    public RuntimeException(java.lang.RuntimeException e)
    {
        super(e.getMessage());

        initCause(SerializableException.safeCause(e.getCause()));
    }

    protected RuntimeException(String msg, Throwable cause)
    {
        super(msg);
        initCause(cause);
    }
}
