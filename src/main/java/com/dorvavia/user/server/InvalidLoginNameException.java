package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when a login name is syntactically wrong.
 * 
 */
@PublicApi
public class InvalidLoginNameException extends Exception
{
    /**
     * Construct an <code>InvalidLoginNameException</code> with a detail
     * message.
     */
    public InvalidLoginNameException(String msg)
    {
        // A checked exception; the detail message is its only state.
        super(msg);
    }
}
