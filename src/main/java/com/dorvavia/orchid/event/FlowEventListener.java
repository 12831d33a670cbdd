/*
 * Listener for flow events. Unlike WidgetEventListener, its processEvent returns a boolean, and it
 * may throw OrchidException.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface FlowEventListener extends OrchidEventListener {
    /**
     * Process a flow event
     */
    public boolean processEvent(OrchidContext oc, OrchidEvent event)
            throws OrchidException;
}
