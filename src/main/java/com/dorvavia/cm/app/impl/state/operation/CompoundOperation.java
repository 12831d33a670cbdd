/*
 * Runs a list of operations in order against one view state. The first exception propagates and
 * skips the remaining operations.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class CompoundOperation implements Operation {
	private static final String CLASS = CompoundOperation.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);
	/**
	 * Held as given, not copied. The varargs constructor wraps the array with Arrays.asList, which
	 * is fixed-size, so add() on such an instance throws UnsupportedOperationException.
	 */
	private List<Operation> operations;

	/**
	 * The no-arg form uses a growable list, so add() works.
	 */
	public CompoundOperation() {
		this(new ArrayList<Operation>());
	}

	public CompoundOperation(List<Operation> operations) {
		this.operations = operations;
	}

	public CompoundOperation(Operation... operations) {
		this(Arrays.asList(operations));
	}

	public void add(Operation operation) {
		operations.add(operation);
	}

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
		logger.entering(CLASS, "execute");
		try {
			for (Iterator<Operation> iter = operations.iterator(); iter.hasNext();) {
				Operation operation = iter.next();

				operation.execute(viewState);
			}
		} finally {
			logger.exiting(CLASS, "execute");
		}
	}
}
