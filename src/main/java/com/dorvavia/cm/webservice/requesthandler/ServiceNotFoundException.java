/*
 * Unchecked exception thrown when no Action is registered for a service name.
 */
package com.dorvavia.cm.webservice.requesthandler;

public class ServiceNotFoundException extends RuntimeException
{
    public ServiceNotFoundException(String message)
    {
        super(message);
    }
}
