/*
 * Internal-error exception whose public constructors fix the status, while subclasses may pass
 * another; serializationSafeInstance rebuilds this type from status and message alone, leaving out
 * any cause.
 */
package com.dorvavia.service.cm.api;

/**
 * An internal assumption did not hold (status 50000).
 */
public class CMSAssertionFailedException extends CMSServerException
{
    private static final long serialVersionUID = -1L;

    public CMSAssertionFailedException(String message)
    {
        super(50000, message);
    }

    public CMSAssertionFailedException(String message, Throwable cause)
    {
        super(50000, message, cause);
    }

    protected CMSAssertionFailedException(int statusCode, String message)
    {
        super(statusCode, message);
    }

    @Override
    protected CMSServerException serializationSafeInstance(int statusCode, String message)
    {
        return new CMSAssertionFailedException(statusCode, message);
    }
}
