package com.dorvavia.siteengine.layout;

import com.dorvavia.cm.app.orchid.widget.impl.Localizer;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.app.widget.OSelectPolicyWidget;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.impl.PolicyParameterReader;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;

/**
 * InheritSetting renderer widget.
 * Renders a select policy with dynamic default label value change depending on
 * the defaultInheritSetting policy parameter and localizes the labels.
 *
 */
public class InheritSelectPolicyWidget extends OSelectPolicyWidget {
	public static final boolean INHERIT_FALLBACK_DISPLAY_DEFAULT = false;
	public final static String INHERIT_DISPLAY_SETTING_PARAM = "displayInheritSetting";

	private boolean _renderWidget = false;

	public static final String INHERIT_DEFAULT_SETTING_PARAM = "defaultInheritSetting";
	public static final boolean INHERIT_FALLBACK_DEFAULT = true;

	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf (oc);

		PolicyParameterReader parameterReader = new PolicyParameterReader();
		// Read from the parent widget's policy, not this one. False when the parameter is absent,
		// which hides the widget.
		_renderWidget =  parameterReader.getBooleanParameter(INHERIT_DISPLAY_SETTING_PARAM, INHERIT_FALLBACK_DISPLAY_DEFAULT, getParentPolicyWidget().getPolicy());
		setVisible(_renderWidget);

		// Also read from the parent policy; "true" when absent.
		String defaultValue = getDefaultInheritValue(getParentPolicyWidget().getPolicy());

		// Options are replaced only when visible; a hidden widget keeps the inherited ones.
		if (_renderWidget){
			OptionsProvider optionsProvider = new InheritSelectOptionsProvider (
					(SelectPolicy)getPolicy(), oc, defaultValue, new Localizer());

			// The cast works only if the policy's values array is itself a String[].
			selectWidget.setOptions(
					optionsProvider.getLabels(),
					(String [])optionsProvider.getValues());

		}
	}

	/**
	 * Gets the defaultInheritSetting parameter value from the given policy.
	 * @return Default valued used as inherit when the InheritSetting is not explicitly set
	 */
	public String getDefaultInheritValue(Policy policy){
		PolicyParameterReader parameterReader = new PolicyParameterReader();
		// Returned as configured. InheritSelectOptionsProvider recognizes only "true" and "false".
		return parameterReader.getParameter(INHERIT_DEFAULT_SETTING_PARAM, String.valueOf(INHERIT_FALLBACK_DEFAULT), policy);
	}

}
