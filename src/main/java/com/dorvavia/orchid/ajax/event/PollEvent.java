/*
 * Standard Ajax event subclass with no extra state, identified only by its type.
 */
package com.dorvavia.orchid.ajax.event;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class PollEvent extends StandardAjaxEvent {

	public PollEvent() {
	}
}
