/*
 * Signals that an operation failed, as a CMException subtype. Each constructor passes its
 * arguments unchanged to the matching CMException constructor. Message text, resource bundle key,
 * detail values and cause are therefore stored and formatted there, not in this class.
 */
package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * General exception that may be thrown when operations fail.
 */
@PublicApi
public class OperationFailureException extends CMException 
{
    public OperationFailureException(String cause)
    {
        super(cause);
    }

    public OperationFailureException(Throwable cause)
    {
        super(cause);
    }

    public OperationFailureException(String cause,
                                     Throwable throwable)
    {
        super(cause, throwable);
    }

    /**
     * This cause-first overload is the only bundle-key constructor that takes a Throwable before
     * any String. All the other bundle-key constructors take the message text first.
     */
    public OperationFailureException(Throwable cause,
                                     String bundleKey)
    {
        super(cause, bundleKey);
    }

    public OperationFailureException(String cause,
                                     String bundleKey)
    {
        super(cause, bundleKey);
    }

    /**
     * The details array is handed on together with the bundle key, and no copy or check of it is
     * made here.
     */
    public OperationFailureException(String cause,
                                     String bundleKey,
                                     Object[] details)
    {
        super(cause, bundleKey, details);
    }

    public OperationFailureException(String cause,
                                     String bundleKey,
                                     Throwable throwable)
    {
        super(cause, bundleKey, throwable);
    }

    /**
     * This is the fullest overload: message, bundle key, details and cause all go to CMException
     * in one call.
     */
    public OperationFailureException(String cause,
                                     String bundleKey,
                                     Object[] details,
                                     Throwable throwable)
    {
        super(cause, bundleKey, details, throwable);
    }

}
