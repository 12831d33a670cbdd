package com.dorvavia.management;

/**
 * Provides method for status of sevice control API client.
 * Whether the service is connected or disconnected to the 
 * remote (proxied) part of the service.
 */
public interface ServiceControlStatusProvider
{
    /**
     * @return true if the service is connected to the managed service, otherwise false
     */
    public boolean isProxyConnected();
}
