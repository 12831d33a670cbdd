/*
 * Widget event whose name comes from an attached EventData payload.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class FrameEvent extends OrchidEvent {

    private EventData data;

    public FrameEvent(OWidget source) {
        super(source);
    }

    /**
     * setData must be called first; otherwise this throws a NullPointerException.
     */
    public String getName() {
        return data.getEventName();
    }

    public void setData(EventData data) {
        this.data = data;
    }

    public EventData getData() {
        return this.data;
    }
}
