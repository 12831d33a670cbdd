package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exception class for wrong passwords
 * 
 * 
 */

@PublicApi
public class InvalidPasswordException extends Exception
{
    /**
     * Construct a <code>InvalidPasswordException</code> with a detail
     * message.
     */
    public InvalidPasswordException(String msg)
    {
        // A checked exception; the detail message is its only state.
        super(msg);
    }
}
