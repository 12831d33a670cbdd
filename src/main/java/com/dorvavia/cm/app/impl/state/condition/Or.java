package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Holds when any wrapped condition holds; tests them in order and stops at the first that holds.
 */
public class Or implements Condition
{
	private Condition[] conditions;

	public Or(Condition... conditions)
	{
		this.conditions = conditions;
	}

	public boolean test(ViewState viewState) throws StateMachineException
	{
		for (Condition condition : conditions) {
			if (condition.test(viewState)) {
				return true;
			}
		}
		return false;
	}
}
