package com.dorvavia.service.cm.api;

/**
 * A checked error the caller is expected to handle (security, not found, conflict).
 */
public class CMSApplicationException extends CMSException
{
    private static final long serialVersionUID = -1L;

    public CMSApplicationException(int statusCode, String message)
    {
        super(statusCode, message);
    }

    public CMSApplicationException(int statusCode, String message, Throwable cause)
    {
        super(statusCode, message, cause);
    }
}
