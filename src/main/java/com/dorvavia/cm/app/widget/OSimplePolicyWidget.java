/*
 * Base for policy field widgets whose rendering is handed entirely to one child widget supplied by
 * subclasses; when getChildWidget returns null, nothing is rendered.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

@PublicApi
public abstract class OSimplePolicyWidget extends OFieldPolicyWidget {

	public abstract OWidget getChildWidget();

	@Override
	public void localRender(OrchidContext oc) throws IOException,
			OrchidException {
		OWidget childWidget = getChildWidget();

		if (childWidget != null) {
			childWidget.render(oc);
		}
	}

}
