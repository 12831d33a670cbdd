/*
 * Decides whether an Ajax event concerns a content object by reading attributes from the event's
 * source element. triggeredBy combines the two static readers: a content id is always required,
 * and a listener action is compared only when the element also supplies one.
 */
package com.dorvavia.cm.app.orchid.ajax;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.event.StandardAjaxEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * Ajax listener that fires only for events whose source element carries a parseable
 * "dorvavia:contentid" attribute, optionally limited to one "dorvavia:action" value.
 */
@PublicApi
public abstract class CMAjaxEventListener extends StandardAjaxEventListener {
	/**
	 * Null when built with the no-argument constructor, in which case any element action is
	 * accepted.
	 */
	private String action;
	
	public CMAjaxEventListener() {
	}	
	
	public CMAjaxEventListener(String action) {
		this.action = action;
	}
	
	public boolean triggeredBy(OrchidContext oc, AjaxEvent event) {
		String elementAction = getAction(event);
		ContentId elementContentId = getContentId(event);
			
		// For example, a listener built with "save" fires for an element with no action attribute,
		// because only the content id is then checked.
		if (this.action != null && elementAction != null) {
			return this.action.equals(elementAction) && elementContentId != null;
		} else {
			return elementContentId != null;
		}
	}
	
	public static String getAction(AjaxEvent event) {
		if (event instanceof StandardAjaxEvent) {
			Map attrs = ((StandardAjaxEvent) event).getSourceElementAttributes();
			
			if (attrs != null) {
				String elementAction = (String) attrs.get("dorvavia:action");
				
				return elementAction;
			}			
		}
		
		return null;
	}
	
	public static ContentId getContentId(AjaxEvent event) {
		if (event instanceof StandardAjaxEvent) {			
			Map attrs = ((StandardAjaxEvent) event).getSourceElementAttributes();
			
			if (attrs != null) {
				String elementContentIdString = (String) attrs.get("dorvavia:contentid");
				
				if (elementContentIdString != null) {
			        try {
			            return ContentIdFactory.createContentId(elementContentIdString);
					} catch (Exception e) {
						// Unparsable content id, treated as no content id
						return null;
					}
				}				
			}								
		}
		
		return null;
	}	
}
