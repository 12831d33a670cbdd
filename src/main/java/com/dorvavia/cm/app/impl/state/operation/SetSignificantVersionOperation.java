/*
 * Records whether the version being saved is significant in three places: the view state's action
 * data, the content session, and the view state value "significantVersion".
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class SetSignificantVersionOperation implements Operation
{

    /**
     * Set once in the constructor, so every call to execute writes the same flag.
     */
    private boolean significant;

    public SetSignificantVersionOperation(boolean significant)
    {
        this.significant = significant;
    }

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {

        ActionDataUtil.setSignificantVersion(viewState.getActionData(), significant);

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        session.setSignificantVersion(significant);

        // Concatenating with "" stores the flag as the text "true" or "false".
        viewState.setValue("significantVersion", "" + significant);

    }

}
