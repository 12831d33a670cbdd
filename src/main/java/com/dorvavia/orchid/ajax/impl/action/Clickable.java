/*
 * Callback that the click listener calls with each matching ClickEvent.
 */
package com.dorvavia.orchid.ajax.impl.action;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.context.OrchidContext;

public interface Clickable
{

    public void onClick(OrchidContext oc, ClickEvent event) throws OrchidException;

}
