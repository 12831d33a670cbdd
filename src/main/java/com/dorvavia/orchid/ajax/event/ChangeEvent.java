/*
 * Standard Ajax event subclass with no extra state; only its type distinguishes it.
 */
package com.dorvavia.orchid.ajax.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ChangeEvent extends StandardAjaxEvent {

	public ChangeEvent() {
	}
}
