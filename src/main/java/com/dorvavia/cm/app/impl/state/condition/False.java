/*
 * A condition whose test returns false for every view state, without reading the state at all.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class False implements Condition {

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        return false;
    }
}
