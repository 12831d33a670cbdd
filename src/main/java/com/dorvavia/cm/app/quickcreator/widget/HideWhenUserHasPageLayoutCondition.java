package com.dorvavia.cm.app.quickcreator.widget;

import com.dorvavia.cm.app.widget.LayoutCondition;
import com.dorvavia.cm.app.widget.OLayoutWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyUtil;

/**
 * Layout condition that hides the widget when the user has a page, that is
 * when a default security parent exists.
 */
public class HideWhenUserHasPageLayoutCondition extends ContentPolicy implements
		LayoutCondition {

	@Override
	public boolean isHidden(OLayoutWidget w) throws CMException {
		// Hidden exactly when a default security parent id exists; a null id leaves the widget
		// visible.
		return (null != PolicyUtil.getDefaultSecurityParentId(w.getPolicy().getCMServer()));
	}

}
