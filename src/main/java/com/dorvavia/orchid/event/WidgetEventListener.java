/*
 * Listener that handles a widget event in an OrchidContext and reports failure by throwing
 * OrchidException.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface WidgetEventListener extends OrchidEventListener {

	public void processEvent(OrchidContext oc, OrchidEvent event) throws
			OrchidException;
}
