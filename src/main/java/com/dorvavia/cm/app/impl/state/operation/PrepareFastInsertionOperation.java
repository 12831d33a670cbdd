/*
 * Depends on an earlier operation having set the session's top policy; any existing insertSubject
 * value, whatever its type, is left untouched, and any failure, such as a null top policy when no
 * subject is stored, becomes a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.Policy;

import java.util.logging.Logger;

/**
 * Prepares in memory arguments for fast insertion: stores the content id of
 * the session's top policy as insertion subject unless one is already set.
 */
public class PrepareFastInsertionOperation implements Operation
{
	private static final String CLASS = PrepareFastInsertionOperation.class
			.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		try {
            ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

			// The top policy is read before the check but is used only when no insertSubject is
			// stored yet.
			Policy policy = session.getTopPolicy();

			Object insertSubject = session
					.getValue("insertSubject");

			if (insertSubject == null) {
				// What gets stored is the result of getContentId on the policy's content id, not
				// the policy's id object itself.
				session.setValue("insertSubject",
						policy.getContentId().getContentId());
			}
		} catch (Exception e) {
			throw new StateMachineException(
					"Could not prepare insertion values",
					"cm.msg.CouldNotPrepareInsertionArguments", e);
		} finally {
			logger.exiting(CLASS, "execute");
		}
	}
}
