/*
 * Holds when the view state's action data names exactly the configured action; missing action data
 * or a missing action gives false.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Has true if the current action is a certain action.
 */
public class IsAction implements Condition {

    private String action;

    public IsAction(String action) {
        this.action = action;
    }

    @Override
    public boolean test(ViewState viewState) throws StateMachineException {

        ActionData ad = viewState.getActionData();
        if (ad == null) {
            return false;
        }

        String ac = ad.getAction();
        if (ac == null) {
            return false;
        }

        // The comparison is case-sensitive, and a null configured action never matches.
        if (ac.equals(action)) {
            return true;
        }

        return false;
    }

}
