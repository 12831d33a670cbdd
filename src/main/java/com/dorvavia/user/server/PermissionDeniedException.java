package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when the caller lacks the permission the operation requires.
 * 
 */
@PublicApi
public class PermissionDeniedException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>PermissionDeniedException</code> with a detail
     * message.
     */
    public PermissionDeniedException(String msg)
    {
        super(msg);
    }

    public PermissionDeniedException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
