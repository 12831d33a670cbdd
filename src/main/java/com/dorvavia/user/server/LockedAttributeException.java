package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Thrown when an attribute is locked, thus preventing access or modification.
 * 
 */
@PublicApi
public class LockedAttributeException extends PermissionDeniedException
{
    /**
     * Constructs an <code>LockedAttributeException</code> with a detail
     * message
     */
    public LockedAttributeException(String msg)
    {
        // Handlers that catch PermissionDeniedException also catch this one.
        super(msg);
    }
}
