/*
 * Frame event that carries EventData. Actions.sendEventData creates one with the two-argument
 * constructor and adds it to the flow events.
 */
package com.dorvavia.cm.app.orchid.event;

import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.FrameEvent;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CMEvent extends FrameEvent {
	public CMEvent(OWidget source) {
		super(source);
	}

	public CMEvent(OWidget source, EventData eventData) {
		super(source);

		setData(eventData);
	}
}
