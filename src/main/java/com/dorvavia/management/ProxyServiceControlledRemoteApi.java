/*
 * Builds a status-controlled proxy whose target is fetched from a RemoteClient on each call rather
 * than fixed when the proxy is created. A failed call may be retried once when the client says so.
 * Any ServiceNotAvailableException that reaches the caller is rethrown as a RemoteException, so
 * api methods must declare RemoteException or a supertype of it.
 */
package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.logging.Logger;

public class ProxyServiceControlledRemoteApi extends ProxyServiceControlledApi
{
    private final static Logger LOG = LogUtil.getLog();
        
    private RemoteClient _remoteClient;
    
    public static Object create(Class api, RemoteClient remoteClient, FailureHandler failureHandler, 
            ServiceControlStatusProvider statusProvider, String name, Class<? extends Throwable> notServingExceptionClass) throws NoSuchMethodException
    {
        return createWithRemoteClient(api, remoteClient, failureHandler, statusProvider, name, notServingExceptionClass,
                RemoteException.class, new ProxyServiceControlledRemoteApi());
    }
    
    protected static Object createWithRemoteClient( Class api,
            RemoteClient remoteClient, FailureHandler failureHandler,
            ServiceControlStatusProvider statusProvider, String name,
            Class notServingExceptionClass, Class apiMethodsException,
            ProxyServiceControlledRemoteApi proxy) throws NoSuchMethodException
    {
        proxy._remoteClient = remoteClient;
        // Passes a null implementor, which the eight-argument base create accepts without the
        // isInstance check that the public base create performs.
        return ProxyServiceControlledApi.create(api, null, failureHandler, statusProvider, name, notServingExceptionClass, apiMethodsException, proxy);
    }
    
    protected ProxyServiceControlledRemoteApi()
    {        
    }
    
    @Override
    protected Object getImplementor() throws ServiceNotAvailableException
    {        
        return _remoteClient.getRemoteHandle();
    }
    
    protected boolean doFastRetry(Object implementor, Throwable exception)
    {
        return _remoteClient.doFastRetry(implementor, exception);
    }    
        
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
	    try
	    {
	        // True allows a single fast retry: handleException retries with false, so a second
	        // failure goes to the failure handler.
	        return invoke(proxy, method, args, true);
	    }
	    catch (ServiceNotAvailableException e)
	    {
	        throw new RemoteException(e.getMessage(), e);
	    }
    }
}
