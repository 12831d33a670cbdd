/*
 * Binds a checkbox to the online state of the policy's content. initSelf reads the state into the
 * checkbox, storeSelf writes the checked flag back through the same OnlineState helper, and
 * localRender draws only the checkbox. initSelf must run before storeSelf or localRender, because
 * both the helper and the checkbox are created there.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.filter.state.OnlineState;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * A widget to handle input from an Online/Offline checkbox.
 *
 */
public class OOnlineStatePolicyWidget extends OFieldPolicyWidget implements Editor, Viewer {

	private OCheckbox onlineStateCheckbox = null;

	private OnlineState onlineState;

	private static final Logger LOG = LogUtil.getLog();

	/**
	 * Initializes the widget with its child widgets
	 */
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {

		super.initSelf(oc);

		onlineState = new OnlineState();

		onlineStateCheckbox = new OCheckbox();
		// Outside edit mode the checkbox is disabled, so it only displays the current state.
		onlineStateCheckbox.setEnabled(PolicyWidgetUtil.isEditMode(this));
		onlineStateCheckbox.setChecked(onlineState.isOnline(getPolicy().getContent()));
		addAndInitChild(oc, onlineStateCheckbox);
	}

	/**
	 * Saves the the state in the onlineStateCheckbox widget into the policy
	 */
	@Override
	public void storeSelf() throws CMException {

		super.storeSelf();

		// Runs after the superclass store and writes the checked flag every time, whether or not
		// the user changed it.
		onlineState.setOnline(getPolicy().getContent(), onlineStateCheckbox.isChecked());
	}

	/**
	 * Renders the child widgets
	 */
	@Override
	public void localRender(OrchidContext oc) throws OrchidException, IOException {
		onlineStateCheckbox.render(oc);
	}

}
