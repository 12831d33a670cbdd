/*
 * Stores the form values into the top policy's widget and then flushes the content cache, but only
 * when the session may edit that content. isEditable decides this: session mode 2 passes at once,
 * and otherwise the content must be uncommitted and locked by the current caller. A CMException
 * during the check, the store or the flush is rethrown as a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

/**
 * Store the values on the forms in the model object.
 */
public class StoreAndFlushOperation implements Operation {

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		ContentSessionImpl session = ContentSessionUtil
				.getContentSession(viewState);

		Policy mainPolicy = session.getTopPolicy();

		try {
			// With no top policy, or when the content is not editable, the step does nothing and
			// raises no error.
			if (mainPolicy != null && isEditable(session, mainPolicy)) {
			    session.getTopWidget().store();

				mainPolicy.getContent().flushCache();
			}
		} catch (CMException e) {
			throw new StateMachineException(
					"Error while storing content.", "cm.msg.ErrorWhileStoring", e);
		}
	}

	private boolean isEditable(ContentSession session, Policy mainPolicy) throws CMException {
		// Session mode 2 is always editable without a lock check.
		if (session.getMode() == 2) {
			return true;
		}

		Content content = mainPolicy.getContent();

		ContentId contentId = content.getContentId().getContentId();
		PolicyCMServer cmServer = mainPolicy.getCMServer();

		// The lock is looked up by the unversioned content id.
		LockInfo lockInfo = cmServer.getLockInfo(contentId);

		// Both conditions must hold. A committed version returns false even when the caller holds
		// the lock, and an uncommitted one locked by another caller also returns false.
		return !content.getVersionInfo().isCommitted() &&
			lockInfo.isLockedBy(cmServer.getCurrentCaller());
	}
}
