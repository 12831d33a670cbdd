/*
 * Throttler that answers every throttled call by throwing a fresh exception of one configured
 * type. The exception is built through its public single-String constructor with the message
 * "Throttled". The constructor checks the type up front, so a class that lacks that constructor or
 * fails to build surfaces as IllegalArgumentException at setup, not on the first throttled call.
 */
package com.dorvavia.service.cm.throttle;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The most simplest implementation of a throttler, just throw
 * an exception of the configured type.
 */
public class ExceptionThrottler implements CallThrottler
{
    private Constructor<?extends Exception> constructor;
    
    public ExceptionThrottler(Class<?extends Exception> exception)
    {
        try {
            // getConstructor finds only public constructors, so a non-public String constructor
            // counts as missing.
            constructor = exception.getConstructor(String.class);
        } catch (SecurityException e) {
            throw new IllegalArgumentException("Could not find correct constructor for " + exception.getName(), e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("Could not find correct constructor for " + exception.getName(), e);
        }
        try {
            // The trial instance is discarded; it only proves that the constructor can run.
            constructor.newInstance("Throttled");
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Can not call constructor for " + exception.getName(), e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Can not call constructor for " + exception.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Can not call constructor for " + exception.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Can not call constructor for " + exception.getName(), e);
        }
    }
    
    /**
     * Method, arguments and backendCall are all ignored, and a running backend call is left alone.
     */
    public Object throttle(Method method,
                    Object[] arguments,
                    ListenableFuture<Object> backendCall) throws Exception
    {
        try {
            // The new exception is thrown as it is, checked or not, since throttle declares
            // Exception. Only reflection failures are wrapped in RuntimeException.
            throw constructor.newInstance("Throttled");
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
