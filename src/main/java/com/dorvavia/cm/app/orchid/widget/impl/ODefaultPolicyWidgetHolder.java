/*
 * Holder that keeps one current policy widget and adds it as a child when a different widget is
 * set. The content session is ignored.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidgetBase;

public class ODefaultPolicyWidgetHolder extends OWidgetBase implements OPolicyWidgetHolder {

	private OPolicyWidget currentWidget;

	public ODefaultPolicyWidgetHolder() {
		
	}

	public void setPolicyWidget(OPolicyWidget oPolicyWidget,
			OrchidContext oc) throws OrchidException 
	{
		if (currentWidget != null) {
			// Setting the same instance again does nothing, so a widget is not added and
			// initialized twice.
			if (currentWidget != oPolicyWidget) {
				currentWidget = oPolicyWidget;
				addAndInitChild(oc, currentWidget);
			}
		} else {
			currentWidget = oPolicyWidget;
			addAndInitChild(oc, currentWidget);
		}
	}

	/**
	 * The session is ignored; this holder keeps no session state.
	 */
	public void setContentSession(ContentSession contentSession) {
		/** NO OP **/
	}

	public OPolicyWidget getPolicyWidget() {
		return currentWidget;
	}
}
