/*
 * Top-level policy widget whose initialization is cancelled when the CM server's system
 * configuration turns the inbox off.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.util.InitControl;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.app.widget.OTopPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;

public class OExpandableInboxTopPolicyWidget extends OTopPolicyWidget implements InitControl {
	public boolean cancelInit(PolicyWidget parent) {
		try {
			SystemConfig systemConfig = DorvaviaApplication.getSystemConfig(getPolicy().getCMServer());
			// Returns true only when showInbox is false; if the configuration cannot be read, a
			// warning is logged and init is not cancelled.
			return !systemConfig.showInbox();
		} catch (CMException cme) {
            logger.warning("Unable to initialize inbox: " + cme);
			return false;
		}
	}
}
