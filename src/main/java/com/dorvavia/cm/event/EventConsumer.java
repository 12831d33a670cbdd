package com.dorvavia.cm.event;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The main interface for reading and handling specific CMEvents. The
 * EventConsumer can listen for events for the given groupId provided by the
 * EventDispatcher.
 */
@PublicApi
public interface EventConsumer {

    /**
     * A wait time that can be passed to receive, which means wait forever.
     */
    public static final long WAIT_FOREVER = 0;

    /**
     * Should be called before any invocations of receive or
     * setEventListener.
     */
    public void start() throws CMException;

    /**
     * Should be called after any invocations of receive.
     */
    public void stop() throws CMException;

    /**
     * Sets client ID on supported dispatchers. All subscriptions and subsequent
     * subscribe invocations on this consumer will use this client ID.
     * 
     * @throws IllegalStateException if a client ID is set after a
     *             subscription has been made.
     */
    public void setClientId(String clientId) throws IllegalStateException;
    
    /**
     * Returns client ID used for this subscription, or null if no client ID has
     * been set.
     */
    public String getClientId();

    /**
     * Sets the subscription ID that will be used when using shared (global)
     * subscriptions to ensure only one event consumer per consumer group will
     * process an event.
     * 
     * @throws IllegalStateException if the subscription group id is set after
     *             some receive has been done.
     */
    public void setSubscriptionId(String subscriptionId) throws IllegalStateException;

    /**
     * Sets the object that will handle all events.
     * 
     * @param eventListener
     *            a callback object that will handle all incoming events.
     * @throws CMException
     *             if the EventConsumer is already set up with a blocking
     *             method to receive events before this.
     */
    public void setEventListener(EventListener eventListener)
            throws CMException;

    /**
     * Blocking method to receive a single event. A null value will be returned
     * if no event has been received.
     * 
     * @param timeout
     *            the time in milliseconds to wait for a message.
     */
    public Event receive(long timeout) throws CMException;

    /**
     * Unsubscribes if possible. The actual implementation might not support
     * this. If not supported, the method will have no effect.
     */
    public void unsubscribe() throws CMException;
}
