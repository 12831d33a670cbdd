package com.dorvavia.service.cm.api;

import java.io.ObjectStreamException;

/**
 * Unchecked error inside the content server or on the way to it; carries a status code.
 */
public class CMSServerException extends RuntimeException
{
    private static final long serialVersionUID = -1L;

    private final int _statusCode;

    public CMSServerException(int statusCode)
    {
        this(statusCode, "Status " + statusCode);
    }

    public CMSServerException(int statusCode, String message)
    {
        super(message);
        _statusCode = statusCode;
    }

    public CMSServerException(int statusCode, String message, Throwable cause)
    {
        super(message, cause);
        _statusCode = statusCode;
    }

    public CMSServerException(int statusCode, Throwable cause)
    {
        super(cause);
        _statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }

    /**
     * A copy of the same class with this status and message, without cause; subclasses whose
     * constructors differ override it.
     */
    protected CMSServerException serializationSafeInstance(int statusCode, String message)
    {
        return new CMSServerException(statusCode, message);
    }

    /**
     * Serialized as a copy whose cause chain holds only SerializableExceptions, so the receiver
     * needs none of the server's exception classes.
     */
    protected Object writeReplace() throws ObjectStreamException
    {
        if (getCause() == null || getCause() instanceof SerializableException)
        {
            return this;
        }

        CMSServerException safe = serializationSafeInstance(_statusCode, getMessage());

        safe.initCause(SerializableException.safeCause(getCause()));
        safe.setStackTrace(getStackTrace());

        return safe;
    }
}
