/*
 * Standard Ajax event that also carries the mouse position on the page as a Coordinates value,
 * exposed through a plain getter and setter.
 */
package com.dorvavia.orchid.ajax.event;

import com.dorvavia.orchid.ajax.event.data.Coordinates;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ClickEvent extends StandardAjaxEvent {

	private Coordinates mousePagePosition;

	public Coordinates getMousePagePosition() {
		return mousePagePosition;
	}

	public void setMousePagePosition(Coordinates mousePagePosition) {
		this.mousePagePosition = mousePagePosition;
	}

}
