package com.dorvavia.cm.client.impl.exceptions;

import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.ServiceUnavailableCMException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

/** 
 * This exception wraps a {@link CMSServiceUnavailableException}.
 * 
 * This exception indicates that a temporary error makes it impossible to
 * proceed with the operation.
 */
public class ServiceUnavailableServerRuntimeException extends ServerRuntimeException
    implements ServiceUnavailableCMException 
{
    /**
     * The message is wrapped in a CMSServiceUnavailableException, so both constructors leave such
     * an exception as the cause.
     */
    public ServiceUnavailableServerRuntimeException(String message) {
        this(new CMSServiceUnavailableException(message));
    }
    
    public ServiceUnavailableServerRuntimeException(CMSServiceUnavailableException e) {
        // The message is copied from e, and e becomes the cause.
        super(e.getMessage(), e);
    }
}
