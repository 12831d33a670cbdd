/*
 * Decides whether users and groups are disabled for the session's top policy. The root content
 * always counts as disabled and a missing top policy counts as not disabled. Otherwise the result
 * is the inverse of the system config's only-in-root setting.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.SystemConfig;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;

public class UsersAndGroupsDisabledCondition implements Condition {
	
	
	public boolean test(ViewState viewState) throws StateMachineException {
		try {
			ContentSessionImpl contentSession =
				ContentSessionUtil.getContentSession(viewState);
			
			Policy policy = contentSession.getTopPolicy();
			if (policy == null)
				return false;
			
			PolicyCMServer cmServer = contentSession.getPolicyCMServer();
			// The comparison ignores versions, so any version of the root content matches
			// SystemIds.ROOT.
			if (cmServer.synonymousIdsIgnoreVersion(policy.getContentId(), SystemIds.ROOT)) {
				return true;
			}
			
			SystemConfig config = DorvaviaApplication.getSystemConfig(cmServer);
			
			return !config.usersAndGroupsOnlyInRoot();
		} catch(CMException e) {
			// CM failures are wrapped, reusing the underlying message as the state machine error
			// text.
			throw new StateMachineException(e.getMessage(), e);
		}
	}

}
