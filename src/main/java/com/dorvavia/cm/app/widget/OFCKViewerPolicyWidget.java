/*
 * Shows a policy value in a read-only CKEditor viewer child widget. initSelf builds the child from
 * the configuration, sizes it from policy parameters and adds it as a child. initValueFromPolicy
 * then copies the policy value into the child, and getValue reads the text back from it. initSelf
 * must run before either of those methods, because both use the child that initSelf creates.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.widget.OFCKViewer;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * Renders a CKEditor Viewer Widget.
 */
@PublicApi
public class OFCKViewerPolicyWidget extends OFCKBasePolicyWidget implements Viewer {

	protected static final String CLASS = OFCKViewerPolicyWidget.class.getName();

	protected static final Logger logger = Logger.getLogger(CLASS);

	protected static final String PARAMETER_DEFAULT_VIEWER_STYLESHEET = "defaultViewerStylesheet";

	/**
	 * The CKEditor viewer child widget.
	 */
	protected OFCKViewer _oFCKViewerWidget;

	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		_oFCKViewerWidget = new OFCKViewer(getConfiguration());

		// Width and height fall back to 520 and 256 when the policy sets no "width" or "height"
		// parameter.
		_oFCKViewerWidget.setWidth(PolicyUtil.getParameterAsInt("width", 520, getPolicy()));
		_oFCKViewerWidget.setHeight(PolicyUtil.getParameterAsInt("height",
				256, getPolicy()));

		// Optional default stylesheet for the viewer.
		String defaultStylesheet = PolicyUtil.getParameter(PARAMETER_DEFAULT_VIEWER_STYLESHEET, getPolicy());

		// When the parameter is missing, the viewer's own stylesheet setting is left as it is.
		if (defaultStylesheet != null) {
			_oFCKViewerWidget.setDefaultStylesheet(defaultStylesheet);
		}

		addAndInitChild(oc, _oFCKViewerWidget);
	}

    public void initValueFromPolicy() throws CMException {
    super.initValueFromPolicy();
    _oFCKViewerWidget.setText(getPolicyValue());
    }

	/**
	 * Returns the value of the CKEditor Instance.
	 */
	public String getValue() {
		return _oFCKViewerWidget.getText();
	}

	public OWidget getChildWidget() {
		return _oFCKViewerWidget;
	}
}
