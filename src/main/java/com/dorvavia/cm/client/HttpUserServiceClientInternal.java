/*
 * Builds the user service proxy that HttpUserServiceClient hands out, on top of the HTTP setup
 * inherited from HttpClientInternal. On init it creates a BRAP proxy that sends UserService calls
 * over the inherited httpClient to the service URL with "/user-service" appended. It then wraps
 * that proxy in a ProxyServiceControlledApi tied to this object's state. Destroy drops the proxy,
 * and getUserService reads it under the state-change mutex after checking that the state is
 * running.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.InitFailedException;
import com.dorvavia.ejb.user.service.UserService;
import com.dorvavia.management.ProxyServiceControlledApi;
import com.dorvavia.management.ProxyServiceControlledServiceApi;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.user.server.ServiceUnavailableRemoteException;

import no.tornado.brap.client.ServiceProxyFactory;

public class HttpUserServiceClientInternal extends HttpClientInternal
{
    private UserService _userService;

    public HttpUserServiceClientInternal(String moduleName,
                                         String componentName,
                                         String controlDescription)
        throws IllegalArgumentException
    {
        super(moduleName, componentName, controlDescription);
    }

    @Override
    protected void doInit() throws InitFailedException
    {
        // The parent's init runs first, before the inherited httpClient and _httpEnvironment
        // fields are used to build the proxy.
        super.doInit();
        
        try {
            _userService =
                    ServiceProxyFactory.createProxy(UserService.class,
                                                                 httpClient, 
                            _httpEnvironment.getServiceUrl()
                            + "/user-service");

            // The raw BRAP proxy is replaced by a wrapper built from it. The wrapper gets this
            // object in both control positions, the compound name and two unavailability exception
            // classes, so callers only ever see the wrapper.
            _userService =
                (UserService) ProxyServiceControlledApi.create(UserService.class,
                                                           _userService,
                                                           this,
                                                           this,
                                                           getCompoundName(),
                                                           ServiceNotAvailableException.class,
                                                           ServiceUnavailableRemoteException.class,
                                                           new ProxyServiceControlledServiceApi());
        } catch (NoSuchMethodException e) {
            // A NoSuchMethodException while building the wrapper is reported as an init failure
            // carrying the cause.
            throw new InitFailedException("Failed to init user service", e);
        }
    }

    @Override
    protected void doDestroy()
    {
        // The proxy is cleared before the parent's destroy runs.
        _userService = null;
        
        super.doDestroy();
    }

    public UserService getUserService()
    {
        // Holding the state mutex keeps the running check and the read together, so no state
        // change can slip between them.
        synchronized (getStateChangeMutex())
        {
            ensureStateRunning();

            return _userService;
        }
    }
    
}
