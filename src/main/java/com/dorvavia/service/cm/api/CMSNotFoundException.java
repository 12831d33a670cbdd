/*
 * Application exception for missing items; both constructors hand status, message and optional
 * cause straight to CMSApplicationException and add no state.
 */
package com.dorvavia.service.cm.api;

public class CMSNotFoundException extends CMSApplicationException
{
    private static final long serialVersionUID = -1L;

    public CMSNotFoundException(int statusCode, String message)
    {
        super(statusCode, message);
    }

    public CMSNotFoundException(int statusCode, String message, Throwable cause)
    {
        super(statusCode, message, cause);
    }
}
