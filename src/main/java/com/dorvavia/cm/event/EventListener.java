package com.dorvavia.cm.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * When attaching callback object to the EventConsumer to handle all incoming
 * events.
 * 
 */
@PublicApi
public interface EventListener {
    /**
     * Called for each incoming event once the listener is set via EventConsumer.setEventListener.
     */
    public void onEvent(Event event);
}
