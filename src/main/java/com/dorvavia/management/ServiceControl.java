package com.dorvavia.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Service control API. 
 */
@PublicApi
public interface ServiceControl
{
    /** 
     * The service is turned 'off', i.e. disconnected from the 
     * to-be-controlled service and not serving requests through 
     * the service endpoint.
     */
    public static final int OFF_STATUS = 0;

    /** 
     * The controller is in 'connected' state, i.e. connected 
     * to the to-be-controlled service.
     */    
    public static final int CONNECTED = 1;

    /** 
     * The service is in 'serving' state and available for requests
     * via the serving endpoint.
     */    
    public static final int SERVING = 256;

    /**
     * The service is turned 'on', i.e. fully connected and 
     * serving requests through the service endpoint.
     */
    public static final int ON_STATUS = (CONNECTED | SERVING);

    /**
     * @return OFF_STATUS, CONNECTED or ON_STATUS
     */
    public int getStatusCode();

    /**
     * @return true if the service is connected to the managed service, otherwise false
     */
    public boolean isConnected();

    /**
     * @return true if the service exposes itself at the service endpoint, otherwise false 
     */
    public boolean isServing();

    /**
     * Marks this service as connected.
     * 
     * @return the status before the method was called, or OFF_STATUS if the service was
     * not previously connected
     */
    public int connect();

    /**
     * Marks this service as being disconnected, and also attempts to disconnect
     * current connections to the managed service.
     * 
     * @return the status before the method was called, or OFF_STATUS if the service was
     * not previously connected
     */
    public int disconnect();

    /**
     * 
     * @return the status before the method was called, or OFF_STATUS if the service was
     * not previously connected
     */
    public int startServing();

    /**
     * Stops this service from exposing itself at the service endpoint.
     * 
     * @return the status before the method was called, or the current status if
     * the service wasn't serving already 
     * 
     */
    public int stopServing();

    /**
     * Adds a listener that will be notified if the status of this
     * service changes.
     * 
     * @param statusChangeListener a listener
     */
    public void addStatusChangeListener(StatusChangeListener statusChangeListener);

    /**
     * Removes a previously added status listener, if present.
     * 
     * @param listener a listener
     * @return true if this listener was added and now was removed, false if not.
     */
    public boolean removeStatusChangeListener(StatusChangeListener listener);
    
}
