/*
 * Asks the view state to push a return state; what is pushed is decided by ViewState.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Operation;

public class PushReturnStateOperation implements Operation
{
    public void execute(ViewState viewState)
    {
        viewState.pushReturnState();
    }
}
