/*
 * Server exception for unsupported operations, with the status supplied by the caller;
 * serializationSafeInstance returns a new instance of this type carrying only status and message,
 * with no cause.
 */
package com.dorvavia.service.cm.api;

/**
 * The operation is not supported by this service (status 50100).
 */
public class CMSNotImplementedException extends CMSServerException
{
    private static final long serialVersionUID = -1L;

    public CMSNotImplementedException(int statusCode)
    {
        super(statusCode);
    }

    public CMSNotImplementedException(int statusCode, String message)
    {
        super(statusCode, message);
    }

    @Override
    protected CMSServerException serializationSafeInstance(int statusCode, String message)
    {
        return new CMSNotImplementedException(statusCode, message);
    }
}
