package com.dorvavia.service.cm.api;

/**
 * The service (or a system behind it) can't answer now; default status 50300.
 */
public class CMSServiceUnavailableException extends CMSServerException
{
    private static final long serialVersionUID = -1L;

    public CMSServiceUnavailableException(int statusCode)
    {
        super(statusCode);
    }

    public CMSServiceUnavailableException(int statusCode, String message)
    {
        super(statusCode, message);
    }

    public CMSServiceUnavailableException(int statusCode, String message, Throwable cause)
    {
        super(statusCode, message, cause);
    }

    public CMSServiceUnavailableException(String message)
    {
        super(50300, message);
    }

    /** ProxyServiceControlledApi creates it by reflection with these arguments. */
    public CMSServiceUnavailableException(String message, Throwable cause)
    {
        super(50300, message, cause);
    }

    public CMSServiceUnavailableException(Throwable cause)
    {
        super(50300, cause);
    }

    /** Status 50301: the service can't be re-created, so retrying is pointless. */
    public boolean isPermanentlyUnavailable()
    {
        return getStatusCode() == 50301;
    }

    @Override
    protected CMSServerException serializationSafeInstance(int statusCode, String message)
    {
        return new CMSServiceUnavailableException(statusCode, message);
    }
}
