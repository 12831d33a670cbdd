package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exception strictly indicating given resource was not found.
 * Should be used instead of illegal argument, which are thrown in
 * other situation.
 */
@PublicApi
public class NotAvailableException extends Exception
{
    public NotAvailableException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so it appears in stack traces.
     */
    public NotAvailableException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }
}
