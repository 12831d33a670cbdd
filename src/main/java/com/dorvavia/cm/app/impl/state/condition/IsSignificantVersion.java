/*
 * Passes the content session's own significant-version flag straight through as the condition
 * result, with no further lookup or logic in this condition.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Checks if the session reports a significant version of the content.
 */
public class IsSignificantVersion implements Condition
{
	public boolean test(ViewState viewState) throws StateMachineException
	{
		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		return session.isSignificantVersion();
	}
}
