package com.dorvavia.service.cm.api;

/**
 * Status codes of the content services: five digits, the first three being the HTTP status
 * (20000 ok, 404xx not found, 409xx conflict, 5xxxx and 6xxxx server errors, 503xx unavailable).
 */
public final class StatusCode
{
    public static final int OK = 20000;

    private StatusCode()
    {
    }

    public static boolean isOk(int statusCode)
    {
        return statusCode >= 20000 && statusCode < 30000;
    }

    public static boolean isNotFoundException(int statusCode)
    {
        return statusCode >= 40400 && statusCode < 40500;
    }

    public static boolean isConflictException(int statusCode)
    {
        return statusCode >= 40900 && statusCode < 41000;
    }

    public static boolean isServerException(int statusCode)
    {
        return statusCode >= 50000 && statusCode < 70000;
    }

    public static boolean isUnavailableException(int statusCode)
    {
        return statusCode >= 50300 && statusCode < 50400;
    }
}
