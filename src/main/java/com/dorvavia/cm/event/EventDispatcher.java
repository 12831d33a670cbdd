package com.dorvavia.cm.event;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Provides Event producers and consumers as well as managing the underlying
 * infrastructure for Event distribution.
 */
@PublicApi
public interface EventDispatcher {
    /**
     * Starts the dispatcher.
     */
    public void start() throws CMException;

    /**
     * Stops the dispatcher.
     */
    public void stop() throws CMException;

    /**
     * Create and start an EventConsumer. The consumer will get events sent but
     * no guarantees will the consumer be able to see all events. The consumer
     * should not need to call start.
     */
    public EventConsumer createEventConsumer() throws CMException;

    /**
     * Create and start an EventProducer. This event producer should not need to
     * start.
     */
    public EventProducer createEventProducer() throws CMException;

}
