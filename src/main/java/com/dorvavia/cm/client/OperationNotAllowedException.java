package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This exception is thrown when an operation was not allowed.
 */
@PublicApi
public class OperationNotAllowedException
    extends CMException
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new OperationNotAllowedException with details.
     */
    public OperationNotAllowedException(String cause)
    {
        super(cause);
    }

    /**
     * Create a new OperationNotAllowedException originating from another
     * exception.
     */
    public OperationNotAllowedException(Throwable throwable)
    {
        super(throwable);
    }

    /**
     * Create a new OperationNotAllowedException with details and originating
     * from another exception.
     */
    public OperationNotAllowedException(String cause, Throwable throwable)
    {
        super(cause, throwable);
    }

    /**
     * The bundleKey forms forward unchanged to CMException. LockAssertException relies on each of
     * them through super calls.
     */
    public OperationNotAllowedException(Throwable cause, String bundleKey)
    {
        super(cause, bundleKey);
    }

    public OperationNotAllowedException(String cause, String bundleKey)
    {
        super(cause, bundleKey);
    }

    public OperationNotAllowedException(String cause, String bundleKey,
                             Throwable throwable)
    {
        super(cause, bundleKey, throwable);
    }

    public OperationNotAllowedException(String cause, String bundleKey,
                               Object[] details)
    {
        super(cause, bundleKey, details);
    }

    public OperationNotAllowedException(String cause, String bundleKey,
                               Object[] details, Throwable throwable)
    {
        super(cause, bundleKey, details, throwable);
    }
}
