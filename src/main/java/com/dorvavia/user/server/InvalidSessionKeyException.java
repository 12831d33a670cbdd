package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when a key is not known to be a valid session key.
 * 
 */
@PublicApi
public class InvalidSessionKeyException extends Exception
{
    /**
     * Constructs an <code>InvalidSessionKeyException</code> with a detail
     * message.
     */
    public InvalidSessionKeyException(String msg)
    {
        // A checked exception; the detail message is its only state.
        super(msg);
    }

}
