package com.dorvavia.orchid.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for widgets triggering events on selecting elements
 */
@PublicApi
public interface SelectEventTrigger extends EventTrigger {
    /**
     * Takes the general OrchidEventListener type rather than a select-specific one.
     */
    void addSelectEventListener(OrchidEventListener listener);
}
