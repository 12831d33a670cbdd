package com.dorvavia.service.cm.throttle;

import java.util.concurrent.Future;

/**
 * A future which can add a trigger to execute
 */
public interface ListenableFuture<T> extends Future<T>
{
    /**
     * Wehter a listener has been registered or not.
     */
    boolean hasListener();
    
    /**
     * Set a listener on this future. This method must be thread safe.
     * 
     * @param listener The listener to register.
     * @return true if a listener was set.
     */
    boolean setListenerIfMissing(Runnable listener);
}
