/*
 * Decides whether the user should be asked for insertion details by reading three boolean session
 * values, each defaulting to true when unset.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class ShouldAskInsertArguments implements Condition
{
	public boolean test(ViewState viewState) throws StateMachineException
	{
		ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

		// Checks short-circuit in order: target, then list position, then list name. Only when all
		// three are explicitly false does the condition fail.
		boolean askInsertTarget = ContentSessionUtil.getValueAsBoolean("askInsertTarget", true, session);
		
		if (askInsertTarget)
		{
			return true;
		}
		
		boolean askContentListPosition = ContentSessionUtil.getValueAsBoolean("askContentListPosition", true, session);
		if (askContentListPosition)
		{
			return true;
		}

		boolean askContentListName = ContentSessionUtil.getValueAsBoolean("askInsertionContentListName", true, session);
		if (askContentListName)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

}
