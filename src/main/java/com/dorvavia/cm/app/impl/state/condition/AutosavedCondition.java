/*
 * Reports whether the view state carries the autosaved flag stored under
 * AutoSaveOperations.CONTENT_AUTOSAVED.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.impl.state.operation.AutoSaveOperations;

public class AutosavedCondition implements Condition {

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        Boolean autoSaved = (Boolean) viewState.getValue(AutoSaveOperations.CONTENT_AUTOSAVED);
        // An absent value counts as false, and a stored non-Boolean makes the cast above throw
        // ClassCastException.
        return autoSaved != null && autoSaved;
    }

}
