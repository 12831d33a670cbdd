/*
 * Parses the contentId value of the current action data and sets the session's content id to it
 * with the fixed version -8. The version is marked non-significant, so a later CommitOperation
 * stores the latest committed version id. A CMException becomes a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

/**
 * Forces a view to the latest committed version.
 */
public class ForceLatestCommittedOperation implements Operation {

	public void execute(ViewState viewState) throws StateMachineException {

		try {
			ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

			ActionData actionData = viewState.getActionData();

			// The id comes from the action, not the session, so this can move the session to
			// different content.
			ContentId contentId = ContentIdFactory.createContentId(actionData
					.getValue("contentId"));

			session.updateContentId(new VersionedContentId(contentId,
					-8));

			// Non-significant
			session.setSignificantVersion(false);
		} catch (CMException cme) {
			throw new StateMachineException("Error while updating content id",
					"cm.msg.ErrorWhileUpdatingId", cme);
		}
	}
}
