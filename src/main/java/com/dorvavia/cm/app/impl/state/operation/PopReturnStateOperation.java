package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * {@link Operation} implementation that pops the last state from the
 * {@link ViewState}.
 */
public class PopReturnStateOperation implements Operation
{
    public void execute(ViewState viewState) throws StateMachineException
    {
        // Exceptions from the pop reach the caller unchanged.
        viewState.popReturnState();
    }
}
