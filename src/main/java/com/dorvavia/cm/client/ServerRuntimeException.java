package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Superclass of server exceptions.
 */
@PublicApi
public class ServerRuntimeException
    extends CMRuntimeException
{
    /**
     * Create a new ServerRuntimeException with specified details
     */
    public ServerRuntimeException(String s) {
        // All constructors pass their arguments straight to CMRuntimeException.
        super(s);
    }
    
    /**
     * Create a new ServerRuntimeException originating from another
     * exception with more details.
     *
     * @param rootCause what caused the exception
     */
    public ServerRuntimeException(Throwable rootCause) {
        super(rootCause);
    }
    
    /**
     * Create a new ServerRuntimeException with details originating from
     * another exception with more details.
     *
     * @param s what happened
     * @param rootCause what caused the exception to happen
     */
    public ServerRuntimeException(String s, Throwable rootCause)
    {
        super(s, rootCause);
    }
}
