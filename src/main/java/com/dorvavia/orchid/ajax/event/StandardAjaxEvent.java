/*
 * Base for the concrete Ajax events: it extends AjaxEventBase with an untyped event payload and a
 * raw map of the source element's attributes, both stored and returned as the same references.
 */
package com.dorvavia.orchid.ajax.event;

import com.dorvavia.orchid.ajax.AjaxEventBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

@PublicApi
public class StandardAjaxEvent extends AjaxEventBase {

	private Object eventData;
	/**
	 * The map is raw, so its key and value types are not fixed here.
	 */
	private Map sourceElementAttributes;

	public Object getEventData() {
		return eventData;
	}


 	public void setEventData(Object eventData) {
 		this.eventData = eventData;
 	}
 	
 	public void setSourceElementAttributes(Map attributeMap) {
 		this.sourceElementAttributes = attributeMap;
 	}	
 	
 	public Map getSourceElementAttributes() {
 		return this.sourceElementAttributes;
 	}

}
