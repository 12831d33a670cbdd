/*
 * Shows this group-layout widget only while the paywall is enabled on the CM server reached
 * through the widget's policy. A CMException while reading the paywall policy is logged as a
 * warning and hides the widget.
 */
package com.dorvavia.paywall.widgets;

import com.dorvavia.cm.app.widget.OGroupLayoutWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.paywall.PaywallPolicy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OPremiumContentSelectGroup extends OGroupLayoutWidget {

	private static final long serialVersionUID = -7986166093092528640L;
	private static final Logger LOG = Logger.getLogger(OPremiumContentSelectGroup.class.getName());

	@Override
	public boolean isVisible() {
		try {
			PaywallPolicy paywall = PaywallPolicy.getPaywallPolicy(getPolicy().getCMServer());
			return paywall.isEnabled();
		} catch (CMException e) {
			LOG.log(Level.WARNING, "Unable to fetch paywall status", e);
			return false;
		}
	}
}
