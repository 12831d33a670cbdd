/*
 * Trigger to which widget event listeners can be added for list events.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ListEventTrigger extends EventTrigger {

    public void addListEventListener(WidgetEventListener listener);
}
