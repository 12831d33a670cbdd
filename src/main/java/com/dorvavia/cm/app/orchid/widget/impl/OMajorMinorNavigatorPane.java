/*
 * Navigation pane that creates an OMajorMinorNavigator as its child. It takes its display name
 * from the localized "cm.nav.ContentNavigator" label.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.gui.orchid.widget.impl.ONavigationPane;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OStatefulPane;
import com.dorvavia.orchid.widget.OWidget;

/**
 * Note that all instances of this class have the same key (majorminor).
 */
public class OMajorMinorNavigatorPane extends OStatefulPane implements ONavigationPane {

	@Override
	public OWidget createChild(OrchidContext oc) {
		return new OMajorMinorNavigator();
	}

	public String getName(OrchidContext oc) {
		return oc.getMessageBundle().getString("cm.nav.ContentNavigator");
	}

	public String getKey(OrchidContext oc) {
		return "majorminor";
	}
}
