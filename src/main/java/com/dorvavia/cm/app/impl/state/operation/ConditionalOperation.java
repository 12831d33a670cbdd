package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Executes the wrapped {@link Operation} only if the given {@link Condition}
 * holds for the view state.
 */
public class ConditionalOperation implements Operation {
	private final Condition condition;
	private final Operation operation;

	public ConditionalOperation(Condition condition, Operation operation) {
		this.condition = condition;
		this.operation = operation;
	}

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		// The condition is tested on every execute, not at construction. A false result skips the
		// wrapped operation without error.
		if(condition.test(viewState)) {
			operation.execute(viewState);
		}
	}
}
