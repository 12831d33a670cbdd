package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when a login name is attempted set on a user, but the login name is already used by some
 * other user.
 * 
 */
@PublicApi
public class NotUniqueException extends Exception
{
    /**
     * Construct a <code>NotUniqueException</code> with a detail message.
     */
    public NotUniqueException(String msg)
    {
        // A checked exception; the detail message is its only state.
        super(msg);
    }
}
