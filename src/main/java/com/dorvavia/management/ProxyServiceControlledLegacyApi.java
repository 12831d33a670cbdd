/*
 * Wraps an api in the base class's status-controlled proxy and turns every
 * ServiceNotAvailableException that leaves a call into an exception type the caller chooses, for
 * apis whose methods declare that type instead. The wrapping exception is built through its
 * (String, Throwable) constructor, which is looked up before the base class checks the api.
 */
package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.logging.Logger;

public class ProxyServiceControlledLegacyApi extends ProxyServiceControlledApi
{
    private final static Logger LOG = LogUtil.getLog();
        
    private Constructor _toThrowConstructor;
                 
    public static Object create(Class api, Object implementor, FailureHandler failureHandler, 
        ServiceControlStatusProvider statusProvider, String name, Class notServingExceptionClass, Class toThrowExceptionClass) throws NoSuchMethodException
    {
        // check implementor
        if (! api.isInstance(implementor))
            throw new NoSuchMethodException("'implementor' does not implement api ('" + api.getName() + "').");
        
        // Each api method must declare toThrowExceptionClass or a supertype of it, because the
        // base check uses that class as the api methods' exception class.
        return create(api, implementor, failureHandler, statusProvider, name, notServingExceptionClass, 
            new ProxyServiceControlledLegacyApi(), toThrowExceptionClass);
    }
    
    protected static Object create(Class api, Object implementor, FailureHandler failureHandler, 
        ServiceControlStatusProvider statusProvider, String name, Class notServingExceptionClass, 
        ProxyServiceControlledLegacyApi proxy, Class apiMethodsException) throws NoSuchMethodException
    {
        proxy._toThrowConstructor = apiMethodsException.getConstructor(new Class[] {String.class, Throwable.class});
        return ProxyServiceControlledApi.create(api, implementor, failureHandler, statusProvider, name, notServingExceptionClass, apiMethodsException, proxy);        
    }
    
    protected ProxyServiceControlledLegacyApi()
    {        
    }
        
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
	    try
	    {
	        return invoke(proxy, method, args, false);
	    }
	    catch (ServiceNotAvailableException e)
	    {
	        // Copies the message and keeps the original as the cause; an exception thrown by the
	        // constructor itself arrives wrapped in InvocationTargetException.
	        throw (Throwable) _toThrowConstructor.newInstance(new Object[] {e.getMessage(), e});
	    }
    }    
}
