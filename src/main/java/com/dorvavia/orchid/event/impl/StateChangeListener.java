/*
 * Declares an OrchidEventListener whose single callback receives the context and event and may
 * fail with OrchidException.
 */
package com.dorvavia.orchid.event.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.OrchidEventListener;

public interface StateChangeListener extends OrchidEventListener
{
    public void processEvent(OrchidContext context, OrchidEvent event) throws OrchidException;
}
