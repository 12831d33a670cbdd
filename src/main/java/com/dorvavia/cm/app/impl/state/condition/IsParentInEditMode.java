/*
 * Reports whether the parent view state's content session is in edit mode.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class IsParentInEditMode implements Condition
{

	public boolean test(ViewState viewState) throws StateMachineException
	{
		ViewState parentState = viewState.getParentViewState();
		ContentSessionImpl parentSession = ContentSessionUtil.getContentSession(parentState);

		// A parent without a content session counts as not editing rather than raising an error.
		if (parentSession == null)
		{
			return false;
		}

		// mode 2 is the edit mode
		return parentSession.getMode() == 2;
	}

}
