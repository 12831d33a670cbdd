package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * A placeholder operation doing nothing
 */
public class EmptyOperation implements Operation {

	/**
	 * Never throws and leaves the view state unchanged.
	 */
	public void execute(ViewState viewState) throws StateMachineException {
		// Nothing happens here
	}

}
