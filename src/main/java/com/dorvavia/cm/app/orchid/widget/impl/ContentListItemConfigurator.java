/*
 * Declares a single callback that adjusts an OContentListItem using the given context and may
 * throw CMException.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.context.OrchidContext;

public interface ContentListItemConfigurator
{
	public void configure(OrchidContext oc, OContentListItem item)
			throws CMException;
}
