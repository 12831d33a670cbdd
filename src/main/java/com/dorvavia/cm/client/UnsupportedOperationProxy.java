/*
 * Forwards every call on a dynamic proxy to a fixed implementation object by reflection.
 * Reflective argument mismatches become an UnsupportedOperationException carrying a fixed message.
 * newInstance builds the proxy for the given interfaces with the current thread's context class
 * loader.
 */
package com.dorvavia.cm.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A dynamic proxy that passes all calls to implementation. If the implementation
 * throws IllegalArgumentException, assume that the operation is not implemented.
 */
public class UnsupportedOperationProxy implements InvocationHandler
{
    private final Object _implementation;
    private final String _errorMessage;

    public UnsupportedOperationProxy(Object implementation, String errorMessage)
    {
        _implementation = implementation;
        _errorMessage = errorMessage;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        try {
            return method.invoke(_implementation, args);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedOperationException(_errorMessage, e);
        } catch (InvocationTargetException ite) {
            throw ite.getTargetException();
        }
    }

    public static Object newInstance(Class<?>[] interfaceClasses, Object implementation, String errorMessage)
    {
        return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                interfaceClasses, new UnsupportedOperationProxy(implementation, errorMessage));
    }

    public static Object newInstance(Class<?> interfaceClass, Object implementation, String errorMessage)
    {
        return newInstance(new Class[] { interfaceClass }, implementation, errorMessage);
    }
}
