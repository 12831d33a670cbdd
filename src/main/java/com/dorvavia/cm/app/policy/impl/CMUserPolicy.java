/*
 * Maps the checkbox state onto the cmUser flag of the unwrapped content through CMUserUtil, but
 * only when that content is UserData.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.app.util.impl.CMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.UserData;

/**
 * Policy that reads and sets cmUser on the UserData content it belongs to.
 */
public class CMUserPolicy extends CheckboxPolicy implements SystemPolicy {

	@Override
	public void setChecked(boolean checked) throws CMException {
		Content content = getContentUnwrapped();
		// For other content types the new state is ignored.
		if (content instanceof UserData) {
			CMUserUtil.setCMUser((UserData) content, checked);
		}
	}

	@Override
	public boolean getChecked() throws CMException {
		// Content that is not UserData reads as unchecked.
		boolean isCMUser = false;
		Content content = getContentUnwrapped();
		if (content instanceof UserData) {
			isCMUser = CMUserUtil.isCMUser((UserData) content);
		}
		return isCMUser;
	}
}
