/*
 * Trigger to which tree event listeners can be added.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface TreeEventTrigger extends EventTrigger {

    public void addTreeListener(OrchidEventListener widget);
}
