/*
 * Unchecked public API exception, built from a message and optionally a wrapped cause, that
 * callers need not declare or catch.
 */
package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ApplicationNotRunningException extends RuntimeException
{

    public ApplicationNotRunningException(String message)
    {
        super(message);
    }

    public ApplicationNotRunningException(String message, Throwable e) {
        super(message, e);
    }

}
