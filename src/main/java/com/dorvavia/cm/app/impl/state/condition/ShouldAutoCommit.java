/*
 * Reads a per-state, per-action autocommit flag from the content session, defaulting to false when
 * unset.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class ShouldAutoCommit implements Condition
{
	private final static String SHOULD_AUTOCOMMIT = "autocommit";
	
	private final String state;
	private final String actionKey;

	public ShouldAutoCommit(String state, String actionKey)
	{
		this.state = state;
		this.actionKey = actionKey;
	}

	public boolean test(ViewState viewState) throws StateMachineException
	{
		// The key is state_actionKey_autocommit; for example, state "edit" with action "save"
		// looks up "edit_save_autocommit".
		return ContentSessionUtil.getValueAsBoolean(state + "_" + actionKey + "_" + SHOULD_AUTOCOMMIT, false, ContentSessionUtil.getContentSession(viewState));
	}

}
