package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when the newsletter server finds its own state inconsistent.
 */
@PublicApi
public class ServerBrokenException extends Exception
{
    public ServerBrokenException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
