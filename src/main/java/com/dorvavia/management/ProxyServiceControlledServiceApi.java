/*
 * Creates proxies for service APIs under service control and rethrows not-serving failures as the
 * API's exception type. create checks the implementor, then passes the inherited create
 * ServiceNotAvailableException as the not-serving class, CMSServiceUnavailableException as the API
 * exception class and a new instance of this class as handler. invoke delegates to the inherited
 * four-argument invoke and wraps what it throws.
 */
package com.dorvavia.management;

import com.dorvavia.service.cm.api.CMSServiceUnavailableException;

import java.lang.reflect.Method;

/**
 * Proxy for service APIs under service control. Exceptions of the
 * not-serving exception class thrown during an invocation are wrapped
 * in the exception type of the API methods.
 */
public class ProxyServiceControlledServiceApi extends ProxyServiceControlledApi 
{
    public static Object create(Class api,
                                Object implementor,
                                FailureHandler failureHandler,
                                ServiceControlStatusProvider statusProvider,
                                String name)
    throws NoSuchMethodException
    {
        // The implementor must be an instance of api, so a mismatch fails here at creation,
        // through the NoSuchMethodException that create already declares.
        if (!api.isInstance(implementor)) {
            throw new NoSuchMethodException
                ("'implementor' does not implement api " + 
                 "('" +
                 api.getName() +
                 "').");            
        }

        return create
        (api,
         implementor,
         failureHandler,
         statusProvider,
         name,
         ServiceNotAvailableException.class,
         CMSServiceUnavailableException.class,
         new ProxyServiceControlledServiceApi());
    }

    @Override
    public Object invoke(Object proxyObject, Method method, Object[] args)
    throws Throwable
    {
        try {
            return invoke(proxyObject, method, args, false);
        } catch (Throwable e) {
            // isAssignableFrom also matches subclasses; the wrapper gets an empty message and the
            // caught throwable as its cause, while other throwables pass through unchanged.
            if (_notServingExceptionClass.isAssignableFrom(e.getClass())) {
                throw _apiMethodsExceptionConstructor.newInstance("", e);
                
            } else {
                throw e;                
            }
        }
    }
}
