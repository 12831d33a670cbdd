package com.dorvavia.service.cm.throttle;

import java.lang.reflect.Method;

/**
 * Throttling of a request which can not be completed, for whatever reason,
 * within the acceptable time frame. This ca be a breach of timeout,
 * or optimizing  a request that is bound to OOM since it needs to much memory.
 * 
 * The candidate for this implementation:
 *  * Throw an exception.
 *  * Wait for operation to complete (disregard call id).
 *  * Compute the same thing but just for this particular call. (disregard call
 *    id).
 */
public interface CallThrottler
{
    /**
     * Return the object wanted back as result for a method which timed-out.
     */
    Object throttle(Method method,
                    Object[] arguments,
                    ListenableFuture<Object> backendCall) throws Exception;
}
