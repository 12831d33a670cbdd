package com.dorvavia.cm.client;

import com.dorvavia.cm.LockInfo;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This exception is thrown when an operation requires ownership of a
 * lock that the user does not possess.
 */
@PublicApi
public class LockAssertException
extends OperationNotAllowedException 
{
    
    /**
     * A fixed serialVersionUID keeps serialized instances compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Construct a new LockAssertException with details.
     *
     * @param s what caused the exception
     */
    public LockAssertException(String s) {
        super(s);
    }
    
    /**
     * Construct a new LockAssertException, originating from another exception.
     *
     * @param rootCause what caused the exception
     */
    public LockAssertException(Throwable rootCause) {
        super(rootCause);
    }
    
    /**
     * Construct a new LockAssertException with details and originating
     * from another exception.
     */
    public LockAssertException(String s, Throwable rootCause) {
        super(s, rootCause);
    }
    
    /**
     * The bundleKey forms pass their arguments unchanged to OperationNotAllowedException.
     */
    public LockAssertException(Throwable cause, String bundleKey)
    {
        super(cause, bundleKey);
    }

    public LockAssertException(String cause, String bundleKey)
    {
        super(cause, bundleKey);
    }

    public LockAssertException(String cause, String bundleKey,
                             Throwable throwable)
    {
        super(cause, bundleKey, throwable);
    }

    public LockAssertException(String cause, String bundleKey,
                               Object[] details)
    {
        super(cause, bundleKey, details);
    }

    public LockAssertException(String cause, String bundleKey,
                               Object[] details, Throwable throwable)
    {
        super(cause, bundleKey, details, throwable);
    }

    /**
     * This class always returns null here, so callers must handle a missing LockInfo.
     */
    public LockInfo getLockInfo() {
    	return null;
    }
}
