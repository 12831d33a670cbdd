/*
 * Proxy handler that forwards each call to a target object and reports how long it took, under an
 * operation name from the MethodNameProvider and a fixed key. Only methods whose simple names are
 * in the given list are timed, or all methods when the list is null.
 */
package com.dorvavia.metrics.impl;

import com.dorvavia.metrics.MetricsReporter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

class MetricsInvocationHandler implements InvocationHandler
{
    private MetricsReporter _reporter;

    private String _key;

    private Object _target;

    private MethodNameProvider _methodNameProvider;

    private Set<String> _methodNames;

    public MetricsInvocationHandler(MetricsReporter reporter,
            String key, Object target, MethodNameProvider mnp, String[] methodNames)
    {
        _reporter = reporter;
        _key = key;
        _target = target;
        _methodNameProvider = mnp;
        if (methodNames != null) {
            _methodNames = new HashSet<String>();
            for (int i = 0; i < methodNames.length ; i++) {
                _methodNames.add(methodNames[i]);
            }
        }
    }

    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
    {
        // Matching is by simple name, so every overload of a listed name is timed.
        boolean shouldLog = _methodNames == null|| _methodNames.contains(method.getName());
        long before = 0;
        
        if (shouldLog) {
            before = System.nanoTime();
        }
          
        try {
            return method.invoke(_target, args);
        }
        catch (InvocationTargetException e) {
            // Unwraps the target's exception so callers see it as thrown, not the reflection
            // wrapper.
            throw e.getTargetException();
        }
        finally {
            if (shouldLog) {
                long after = System.nanoTime();
                // Truncated to whole milliseconds, so 1,999,999 ns logs as 1. Calls that fail are
                // logged too, since this runs in the finally block.
                long elapsed = (after - before)/ 1000000L;
                String opName = _methodNameProvider.getMethodName(method);
                _reporter.logDuration(opName, _key, elapsed);
            }                
        }
    }
}
