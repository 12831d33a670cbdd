package com.dorvavia.gui.orchid.widget.impl;

import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;

/**
 * Decides which events produce a work pane, adjusts their arguments and creates the pane.
 */
public interface WorkPaneController
{
    OWorkPane createPane(OrchidContext oc);

    /**
     * Return true if the event record is liable to be handled
     * by this controller.
     */
    boolean checkCreate(OrchidContext oc, EventData event);

    /**
     * Transform any argument in the event if necessary.
     */
    EventData transform(EventData event, OrchidContext c);
}
