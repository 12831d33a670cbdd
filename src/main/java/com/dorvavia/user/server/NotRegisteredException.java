package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when the operation requires that we know the user is registered, but the user is not.
 * 
 */
@PublicApi
public class NotRegisteredException extends Exception
{
    /**
     *  Construct a <code>NotRegisteredException</code> with a detail message.
     */
    public NotRegisteredException(String msg)
    {
        // A checked exception; the detail message is its only state.
        super(msg);
    }

}
