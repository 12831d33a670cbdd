package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Holds when all wrapped conditions hold; tests them in order and stops at the first that fails.
 */
public class And implements Condition
{
	private Condition[] conditions;

	public And(Condition... conditions)
	{
		this.conditions = conditions;
	}

	public boolean test(ViewState viewState) throws StateMachineException
	{
		for (Condition condition : conditions) {
			if (!condition.test(viewState)) {
				return false;
			}
		}
		return true;
	}
}
