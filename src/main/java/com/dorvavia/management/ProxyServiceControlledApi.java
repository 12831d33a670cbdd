package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Logger;

/**
 * Invocation handler that refuses calls while the status provider says the service is down and
 * routes implementor failures through a FailureHandler.
 */
public class ProxyServiceControlledApi
    implements InvocationHandler
{
    private final static Logger LOG = LogUtil.getLog();
        
    private Object _implementor;
    private FailureHandler _failureHandler;
    private ServiceControlStatusProvider _statusProvider;
    private String _name;
    private Constructor _notServingExceptionConstructor;
    protected Class _notServingExceptionClass;
    protected Class _apiMethodsExceptionClass;
    protected Constructor<? extends Throwable> _apiMethodsExceptionConstructor;
    
    /**
     * Create a proxy for a service that performs status controll and
     * failure handling.
     * 
     * @param api
     *            the interface that the proxy should implement. Each method in this interface
     *            should be declared to throw ServiceNotAvailableException
     * @param implementor
     *            the implementation of the api this proxy implements
     * @param failureHandler
     *            the failurehandler that determines if an exception is an implementor failure or
     *            something else
     * @param statusProvider
     *            the status provider for the proxy
     * @param name
     *            the name of the proxy, used to construct a exception if the proxy is not serving           
     * @param notServingExceptionClass
     *            the exception class that should be used if the proxy is down. 
     *            Must be castable to ServiceNotAvilableException       
     * @return the proxy that implements the api
     * 
     * @throws NoSuchMethodException
     *             if
     *             <ul>
     *             <li>notServingExceptionClass is not castable to ServiceNotAvailableException </li>
     *             <li>methods in api does not throw ServiceNotAvailableExeption</li>
     *             <li>implementor does not extend api</li>
     *             </ul>
     *  
     */
    public static Object create(Class api, Object implementor, FailureHandler failureHandler, 
        ServiceControlStatusProvider statusProvider, String name, Class<? extends Throwable> notServingExceptionClass) throws NoSuchMethodException
    {
        // check implementor
        if (! api.isInstance(implementor))
            throw new NoSuchMethodException("'implementor' does not implement api ('" + api.getName() + "').");
        
        // Every api method must declare ServiceNotAvailableException or one of its supertypes.
        return create(api, implementor, failureHandler, statusProvider, name, notServingExceptionClass, 
            ServiceNotAvailableException.class, new ProxyServiceControlledApi());
    }
    
    public static Object create(Class api, Object implementor, FailureHandler failureHandler, 
        ServiceControlStatusProvider statusProvider, String name, 
        Class<? extends Throwable> notServingExceptionClass, 
        Class<? extends Throwable> apiMethodsExceptionClass, ProxyServiceControlledApi proxy) throws NoSuchMethodException
    {
        
        //
        // Checking and initializing methods and exceptions
        //
        // try to construct exception
        if (! ServiceNotAvailableException.class.isAssignableFrom(notServingExceptionClass))
            throw new NoSuchMethodException("Exception class '"+ notServingExceptionClass.getName() +"' is not castable to ServiceNotAvailableException.");
        // Both exception classes need public constructors with these exact signatures, otherwise
        // getConstructor throws NoSuchMethodException.
        Constructor<? extends Throwable> apiMethodExceptionConstructor = apiMethodsExceptionClass.getConstructor(new Class[] {String.class, Throwable.class});
        Constructor notServingExceptionConstructor = notServingExceptionClass.getConstructor(new Class[] {String.class});
        
        // checking implementor
        Method[] methods = api.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
        {
            // OK to assume only declared exceptions thrown since thas enforced by .class?
            Class[] exceptions = methods[i].getExceptionTypes();
            boolean throwsServiceNotAvailable = false;
            for (int j = 0; j < exceptions.length; j++)
            {
                // A method passes if it declares the required class or any supertype, so a method
                // declaring only Exception is accepted.
                if (exceptions[j].isAssignableFrom(apiMethodsExceptionClass))
                {
                    throwsServiceNotAvailable = true;
                }
            }
            if (! throwsServiceNotAvailable)            
            {
                throw new NoSuchMethodException("The method '"+ methods[i] +"' does not throw ServiceNotAvailableException exception.");
            }            
        }
                
        // create dynamic proxy for api
        proxy._implementor = implementor;
        proxy._failureHandler = failureHandler;
        proxy._statusProvider = statusProvider;
        proxy._name = name;
        proxy._notServingExceptionClass = notServingExceptionClass;
        proxy._apiMethodsExceptionClass = apiMethodsExceptionClass;
        proxy._apiMethodsExceptionConstructor = apiMethodExceptionConstructor;
        proxy._notServingExceptionConstructor = notServingExceptionConstructor;
        
        // The api interface must be visible from the calling thread's context class loader, or
        // proxy creation fails.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Proxy.newProxyInstance(loader, new Class[] { api }, proxy);        
    }
    
    /**
     * The default returns the fixed implementor; subclasses may fetch one per call and throw
     * ServiceNotAvailableException.
     */
    protected Object getImplementor()
        throws ServiceNotAvailableException
    {
        return _implementor;
    }
        
    /**
     * The default never retries; subclasses decide which failures deserve one immediate retry.
     */
    protected boolean doFastRetry(Object implementor, Throwable exception)
    {
        return false;
    }
    
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
	    // The base proxy never fast-retries.
	    return invoke(proxy, method, args, false);
	}
	
    protected final Object invoke(Object proxy, Method method, Object[] args,
        boolean doFastRetry) throws Throwable
    {
        // If initialization of _statusProvider and _implementor threw an exception
        // we have a bigger problem then our not serving exception that we handle. 
        // So we just leave it.
        
        Object implementor = null;
        try
        {
            // For methods declared by Object this is true, so equals, hashCode and toString run on
            // this handler instead of the implementor.
            if (method.getDeclaringClass().isInstance(Object.class))
            {
                return method.invoke(this, args);
            }
            
           if (! _statusProvider.isProxyConnected())
           {
               // Thrown straight out of invoke without passing the failure handler, since only
               // InvocationTargetException is caught below.
               throw (Throwable) _notServingExceptionConstructor.newInstance(new Object[] {"Can not perform method call using '"+ _name + "': service is unavailable."});
           }
                    
            try
            {
                implementor = getImplementor();
            }
            catch (ServiceNotAvailableException e)
            {
                // The implementor is still null here, so the failure handler and doFastRetry
                // receive null.
                return handleException(proxy, method, args, doFastRetry, implementor,
                    e, "Could not get implementor of api for '" + _name + "'.");
            }
	        // Reflection wraps whatever the implementor throws in InvocationTargetException, which
	        // is unwrapped below.
	        return method.invoke(implementor, args);            
	    }
	    catch (InvocationTargetException e)
	    {
	        Throwable cause = e.getCause();	        
	        // Without a cause there is nothing to hand to the failure handler, so the wrapper
	        // itself is rethrown.
	        if (cause == null)
	            throw e;
	        
	        return handleException(proxy, method, args, doFastRetry,
                implementor, cause, "Method invocation exception on service' " + _name + "'.");
	    }
    }

    private Object handleException(Object proxy, Method method, Object[] args,
        boolean doFastRetry, Object implementor, Throwable throwable, String message)
        throws Throwable
    {
        // what if this method cause an exception? Do we need to catch it and swallow it?
        
        if (doFastRetry && doFastRetry(implementor, throwable))
        {
            // The retry passes false, so a call is retried at most once; a second failure goes to
            // the failure handler.
            return invoke(proxy, method, args, false);            
        }

        // A null result means the handler does not treat this as a service failure, so the
        // original throwable is rethrown unchanged.
        ServiceNotAvailableException failure = _failureHandler.handleFailure(implementor, throwable);
        if (failure != null)
        {
            throw failure;
        }
        else
        {
            throw throwable;
        }
    }

    /**
     * Unwraps a proxy to its handler, so a proxy compared with itself through invoke is equal.
     */
    public boolean equals(Object other)
    {
        if (other != null && Proxy.isProxyClass(other.getClass()))
        {
            other = Proxy.getInvocationHandler(other);
        }
        return super.equals(other);
    }
}
