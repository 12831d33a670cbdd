/*
 * Standard Ajax event that serializes itself to JSON by handing itself to AjaxUtil.getAsJson.
 */
package com.dorvavia.orchid.ajax.event;

import com.dorvavia.orchid.ajax.AjaxUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class CustomEvent extends StandardAjaxEvent {

	public CustomEvent() {
	}
	
	public String getAsJson() {
		return AjaxUtil.getAsJson(this);
	}
}
