package com.dorvavia.service.cm.throttle;

import java.lang.reflect.Method;

/**
 * Listen for invocations to the backend services. These callbacks are called
 * even for collated calls and are called whithin the thread created to
 * perform the service call.
 */
public interface CallListener
{
    /**
     * A real call will begin.
     */
    public void enter(Method method, Object[] arguments);

    /**
     * A real call has ended.
     */
    public void leave(Method method, Object[] arguments);
}
