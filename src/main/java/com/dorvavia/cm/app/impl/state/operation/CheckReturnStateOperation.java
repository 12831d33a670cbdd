/*
 * Pops the top return state and checks whether the session's content id still names content on the
 * policy server. If it does not, the session gets a versioned id with the fixed version -2 and is
 * marked non-significant. The return state is then pushed back, and server errors become a
 * StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

/**
 * Updates the content id to match that of a state in the return stack.
 */
public class CheckReturnStateOperation implements Operation {

	public void execute(ViewState viewState) throws StateMachineException {
		// The pop and the push at the end bracket the id check, and if the check throws, the push
		// is skipped.
		viewState.popReturnState();
		
		ContentSessionImpl contentSession = ContentSessionUtil.getContentSession(viewState);
		
		// Update version id, or rather remove it
		try
		{
			ContentId id = contentSession.getContentId();
			if (id != null && !contentSession.getPolicyCMServer().contentExists(id))
			{
				contentSession.updateContentId(new VersionedContentId(
						id.getContentId(), -2));
				contentSession.setSignificantVersion(false);
			}
		}
		catch(CMException cme)
		{
			throw new StateMachineException("Error while updating version",
					"cm.msg.ErrorWhileUpdatingId", cme);
		}
	
		viewState.pushReturnState();
	}
	
}
