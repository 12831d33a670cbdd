/*
 * Submit event with no data beyond the source widget held by OrchidEvent.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SubmitEvent extends OrchidEvent {

    public SubmitEvent(OWidget source) {
        super(source);
    }

}
