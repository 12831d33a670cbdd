/*
 * Extends a complex field widget so that it shows, above its own fields, the name of the content
 * the policy inherits, followed by a localized override heading. initSelf sets up the name child
 * and the label, and preRender refreshes the name from the policy before each render. localRender
 * writes the name, then the heading, then the parent's output.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OContentNameWidget;
import com.dorvavia.cm.app.policy.impl.InheritedContentReferencePolicy;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Render component that shows inherited content.
 * 
 */
public class OInheritedContentReferencePolicyWidget extends
        OComplexFieldPolicyWidget implements Editor, Viewer {

	protected static final String CLASS = OInheritedContentReferencePolicyWidget.class
	        .getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	private OContentNameWidget inheritedContentName;
	private String localizedOverrideLabel;

	public void initSelf(final OrchidContext oc) throws OrchidException {
		// super.initSelf runs first, so the parent's children are set up before the name widget is
		// added.
		super.initSelf(oc);

		inheritedContentName = new OContentNameWidget();
		addAndInitChild(oc, inheritedContentName);

		// The overrideLabel parameter defaults to an empty string and is localized once, here. The
		// result is printed unescaped into the heading in localRender.
		String overrideLabel = PolicyUtil.getParameter("overrideLabel", "",
		        getPolicy());
		localizedOverrideLabel = LocaleUtil.format(overrideLabel,
		        oc.getMessageBundle());
	}

	private InheritedContentReferencePolicy getInheritedContentReferencePolicy() {
		// Unchecked cast: a policy of another type throws ClassCastException out of preRender.
		return (InheritedContentReferencePolicy) getPolicy();
	}

	public void preRender(OrchidContext oc) throws OrchidException {
		super.preRender(oc);

		InheritedContentReferencePolicy inheritedContentReferencePolicy = getInheritedContentReferencePolicy();

		ContentId inheritedContentId = inheritedContentReferencePolicy
		        .getInheritedContent();

		try {
			// The name is set again on every preRender, so it follows the policy's current
			// inherited reference. A CMException is only logged and does not stop rendering.
			inheritedContentName.setSelectedContentId(inheritedContentId, oc);
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "preRender",
			        "Unable to get inherited content", e);
		}
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException,
	        IOException {

		// Output order: the inherited name, then the override heading, then the parent's own field
		// rendering.
		inheritedContentName.render(oc);

		Device device = oc.getDevice();
		device.print("</br><div><h2 class='inline'>");
		device.print(localizedOverrideLabel);
		device.print("</h2></div>");

		super.localRender(oc);
	}
}
