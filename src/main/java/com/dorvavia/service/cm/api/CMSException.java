package com.dorvavia.service.cm.api;

/**
 * Base of the checked content service exceptions; each carries a status code (see StatusCode).
 */
public class CMSException extends Exception
{
    private static final long serialVersionUID = -1L;

    private final int _statusCode;

    public CMSException(int statusCode, String message)
    {
        super(message);
        _statusCode = statusCode;
    }

    public CMSException(int statusCode, String message, Throwable cause)
    {
        super(message, cause);
        _statusCode = statusCode;
    }

    public int getStatusCode()
    {
        return _statusCode;
    }
}
