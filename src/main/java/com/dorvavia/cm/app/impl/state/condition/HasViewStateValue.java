package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Has true if a value with the set key is present in ViewState.
 */
public class HasViewStateValue implements Condition {

    private String key;

    public HasViewStateValue(String key) {
        this.key = key;
    }

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        // Only presence counts, so a stored Boolean false or an empty string still makes this
        // true.
        Object obj = viewState.getValue(key);
        if (obj != null) {
            return true;
        }

        return false;
    }

}
