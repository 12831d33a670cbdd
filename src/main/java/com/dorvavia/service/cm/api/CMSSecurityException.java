/*
 * Carries a status code and message, optionally with a cause, passing each straight to the
 * CMSApplicationException constructors and adding no state of its own.
 */
package com.dorvavia.service.cm.api;

public class CMSSecurityException extends CMSApplicationException
{
    private static final long serialVersionUID = -1L;

    public CMSSecurityException(int statusCode, String message)
    {
        super(statusCode, message);
    }

    public CMSSecurityException(int statusCode, String message, Throwable cause)
    {
        super(statusCode, message, cause);
    }
}
