/*
 * Trigger to which submit listeners can be added.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface SubmitEventTrigger extends EventTrigger {

    public void addSubmitListener(OrchidEventListener listener);
}
