package com.dorvavia.service.cm.throttle;

import java.lang.reflect.Method;

/**
 * An identifer system which will make two requests to the proxied
 * service the same instance when invoked they are the same for
 * invocations of the same method on the service interface.
 * <p>
 * If the returned value is null, no grouping will be done for that call.
 */
public interface CallIdentifer
{
    /**
     * Called once with the proxied interface before any id call.
     */
    void init(Class<?> serviceInterface);

    /**
     * Equal non-null results for the same method share one backend call.
     */
    Object id(Method method, Object[] arguments);
}
