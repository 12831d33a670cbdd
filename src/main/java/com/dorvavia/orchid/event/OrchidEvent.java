/*
 * Base for the events here, built on EventObject, which rejects a null source.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.EventObject;

@PublicApi
public class OrchidEvent extends EventObject {

    public OrchidEvent(Object source) {
        super(source);
    }

    public OrchidEvent(OWidget source) {
        super(source);
    }

    public OWidget getWidget() {
        // A source that is not a widget yields null instead of a ClassCastException.
        Object source = getSource();
        return (source instanceof OWidget ? (OWidget) getSource() : null);
    }
}
