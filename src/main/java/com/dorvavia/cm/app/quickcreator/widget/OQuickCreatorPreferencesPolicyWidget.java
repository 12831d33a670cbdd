/*
 * Prepares the preferences policy when the widget is initialised. If the policy reports that it
 * holds no quick-creator preferences yet, the widget asks it for its default items and discards
 * the result.
 */
package com.dorvavia.cm.app.quickcreator.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.quickcreator.policy.QuickCreatorPreferencesPolicy;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

public class OQuickCreatorPreferencesPolicyWidget extends OComplexFieldPolicyWidget implements Editor, Viewer {
	
	public OQuickCreatorPreferencesPolicyWidget() {
		
	}
	
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);
		
		try {
			if (!getPolicy().hasQuickCreatorPreferences()) {
				getPolicy().getDefaultItems();
			}
		} catch (CMException e) {
			// Wrapped so that the CMException can pass through initSelf's OrchidException
			// signature.
			throw new OrchidException(e);
		}
	}
	
	@Override
	public QuickCreatorPreferencesPolicy getPolicy() {
		return (QuickCreatorPreferencesPolicy) super.getPolicy();
	}

}
