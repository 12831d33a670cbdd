/*
 * Inverts another condition's result; exceptions from the wrapped condition propagate unchanged,
 * and wrappers nest, so Not(Not(c)) gives the same answer as c.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class Not implements Condition
{
	private Condition condition;

	public Not(Condition condition)
	{
		this.condition = condition;
	}

	public boolean test(ViewState viewState) throws StateMachineException
	{
		return !condition.test(viewState);
	}
}
