package com.dorvavia.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Signals that a requested service was not available or could not be contacted. 
 * This class differs from {@link ServiceNotAvailableException} in that it is a
 * runtime exception.
 */
@PublicApi
public class ServiceNotAvailableRuntimeException
    extends RuntimeException
{
    /**
     * A fixed serialization id. Changing it breaks deserializing instances written with this
     * value.
     */
    private static final long serialVersionUID = -4219071504683840963L;

    public ServiceNotAvailableRuntimeException()
    {
        super();
    }

    public ServiceNotAvailableRuntimeException(String msg)
    {
        super(msg);
    }

    public ServiceNotAvailableRuntimeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public ServiceNotAvailableRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
