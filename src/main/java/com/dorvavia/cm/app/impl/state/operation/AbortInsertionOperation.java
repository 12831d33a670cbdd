package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Operation run when an insertion is aborted. It does nothing.
 */
public class AbortInsertionOperation
    implements Operation
{

    /**
     * Leaves both the view state and the session unchanged.
     */
    public void execute(ViewState viewState)
        throws StateMachineException
    {
        // Do nothing
    }

}
