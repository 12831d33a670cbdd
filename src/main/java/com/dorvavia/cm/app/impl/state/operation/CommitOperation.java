/*
 * Commits the session's top policy through the policy server, then points the session at the
 * committed content. A significant version uses the policy's own versioned id, and otherwise the
 * latest committed version id derived from it. Any exception is wrapped in a
 * StateMachineException, and entry and exit are logged.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Logger;

public class CommitOperation implements Operation {
	private final static String CLASS = CommitOperation.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Commits any changes made to the content.
	 */
	public void execute(ViewState viewState) throws StateMachineException {
		logger.entering(CLASS, "execute");
		try {
			ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
			Policy mainPolicy = session.getTopPolicy();

			PolicyCMServer contentProvider = session.getPolicyCMServer();
			contentProvider.commitContent(mainPolicy);

			// ForceLatestCommittedOperation and CheckReturnStateOperation clear this flag, so a
			// commit after them stores the latest committed version id rather than the policy's
			// exact one.
			if (session.isSignificantVersion()) {
				session.updateContentId(mainPolicy.getContentId());
			} else {
				session.updateContentId(mainPolicy.getContentId().getLatestCommittedVersionId());
			}

		} catch (Exception e) {
			throw new StateMachineException("Error while committing changes to content",
					"cm.msg.ErrorWhileCommittingChanges", e);
		} finally {
			logger.exiting(CLASS, "execute");
		}
	}

}
