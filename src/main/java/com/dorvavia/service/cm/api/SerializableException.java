package com.dorvavia.service.cm.api;

/**
 * Stand-in for an exception whose class the receiver may lack: keeps the original class name,
 * message, stack trace and (likewise converted) cause.
 */
public class SerializableException extends RuntimeException
{
    private static final long serialVersionUID = -1L;

    private final String _originalClassName;

    public SerializableException(Throwable original)
    {
        super(original.getMessage());
        _originalClassName = original.getClass().getName();
        setStackTrace(original.getStackTrace());
        initCause(safeCause(original.getCause()));
    }

    public String getOriginalClassName()
    {
        return _originalClassName;
    }

    /**
     * Returns cause converted to a SerializableException chain, or null for null.
     */
    public static Throwable safeCause(Throwable cause)
    {
        if (cause == null || cause instanceof SerializableException)
        {
            return cause;
        }

        return new SerializableException(cause);
    }

    @Override
    public String toString()
    {
        String message = getLocalizedMessage();

        return message != null ? _originalClassName + ": " + message : _originalClassName;
    }
}
