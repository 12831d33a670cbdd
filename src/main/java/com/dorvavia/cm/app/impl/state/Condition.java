/*
 * A check on a view state that answers true or false or fails with a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.app.impl.ViewState;

public interface Condition
{
    public boolean test(ViewState viewState) throws StateMachineException;
}
