/*
 * Callback contract for code that handles a CustomEvent within an Orchid context and may fail with
 * OrchidException.
 */
package com.dorvavia.orchid.ajax.event;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

public interface CustomEventListener {

	public void processEvent(OrchidContext orchidContext, CustomEvent event) throws OrchidException;
}
