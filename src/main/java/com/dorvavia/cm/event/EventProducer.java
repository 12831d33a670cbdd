package com.dorvavia.cm.event;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The main interface for sending CM events.
 */
@PublicApi
public interface EventProducer {

    /**
     * Should be called to make the producer ready to send events.
     */
    public void start() throws CMException;

    /**
     * Should be called when this producer don't need to send any more events.
     */
    public void stop() throws CMException;

    /**
     * Sends an event.
     * 
     * @param event
     *            the event to send.
     */
    public void sendEvent(Event event) throws CMException;

}
