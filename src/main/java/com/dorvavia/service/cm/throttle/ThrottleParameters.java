/*
 * Mutable bundle of settings, read once by ProxyThrottle's constructor and by
 * createThrottledService. The fields are public and preset to an ExceptionThrottler for
 * TimeoutException, an AnnotatedCallIdentifier and a NoCallListener. The defaults also set a
 * timeout of 1000 milliseconds, 20 requests and 20 pending calls. The builder-style methods return
 * new objects, so chaining never changes the receiver.
 */
package com.dorvavia.service.cm.throttle;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Settings used when creating a ProxyThrottle.
 */
public class ThrottleParameters
{
    public CallThrottler throttler = new ExceptionThrottler(TimeoutException.class);

    public CallIdentifer identifier = new AnnotatedCallIdentifier();
    
    public CallListener listener = new NoCallListener();
    
    public TimeUnit timeoutUnit = TimeUnit.MILLISECONDS;
    
    public long timeout = 1000;

    public int requestsMax = 20;

    public int pendingMax = 20;

    /**
     * Copies the throttler, identifier, listener, timeout, unit, requestsMax and pendingMax.
     */
    public ThrottleParameters(ThrottleParameters params)
    {
        // Copies references, so the copy shares the same throttler, identifier and listener
        // objects.
        this.throttler = params.throttler;
        this.identifier = params.identifier;
        this.listener = params.listener;
        this.timeoutUnit = params.timeoutUnit;
        this.timeout = params.timeout;
        this.requestsMax = params.requestsMax;
        this.pendingMax = params.pendingMax;
    }
    
    /**
     * Use the default values.
     */
    public ThrottleParameters()
    {
    }
    
    /**
     * Starts from the defaults and swaps in only the throttler.
     */
    public static ThrottleParameters throttling(CallThrottler throttler)
    {
        ThrottleParameters params = new ThrottleParameters();
        params.throttler = throttler;
        return params;
    }
    
    public ThrottleParameters identifying(CallIdentifer identifier)
    {
        // Copies first, so the receiver keeps its own identifier.
        ThrottleParameters params = new ThrottleParameters(this);
        params.identifier = identifier;
        return params;
    }
    
    public ThrottleParameters listening(CallListener listener)
    {
        ThrottleParameters params = new ThrottleParameters(this);
        params.listener = listener;
        return params;
    }
}
