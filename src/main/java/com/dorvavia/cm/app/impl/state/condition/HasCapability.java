/*
 * Tests whether the current user has a named capability on the session's top policy. It passes the
 * policy's content id, server, user id and caller to CapabilityNames.hasCapability. A missing top
 * policy or any exception gives false.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.CapabilityNames;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.Policy;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HasCapability implements Condition {
	private static final String CLASS = HasCapability.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Capability name handed to CapabilityNames.hasCapability and shown by toString.
	 */
	private String capability;

	public HasCapability(String capability) {
		this.capability = capability;
	}

	@Override
	public boolean test(ViewState viewState) throws StateMachineException {
		try {
			ContentSessionImpl contentSession = ContentSessionUtil
					.getContentSession(viewState);

			Policy policy = contentSession.getTopPolicy();

			if (policy == null) {
				return false;
			}

			// The last argument is null here, while HasInsertionTargetCapability passes the top
			// content id in that place.
			return CapabilityNames.hasCapability(capability, policy
					.getContentId(), policy, contentSession
					.getPolicyCMServer(), contentSession.getUserId(),
					contentSession.getCaller(), null);

		} catch (Exception e) {
			// Failures are logged with the exception and treated as a denial rather than rethrown.
			logger.logp(Level.WARNING, CLASS, "test",
					"Could not test for capability " + capability, e);
			return false;
		}
	}

	@Override
	public String toString() {
		return "HasCapability: capability=" + capability;
	}
}
