/*
 * Turns a pending GUI update request, stored in the session under "updateGuiAction", into a
 * command on the view state.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * Checks if update commands has been requested.
 */
public class CheckForUpdateCommandsOperation
    implements Operation
{    
    public void execute(ViewState viewState) throws StateMachineException {
        ContentSessionImpl session =
            ContentSessionUtil.getContentSession(viewState);
        // removeValue both reads and clears the request, so each stored action is queued once;
        // when nothing is stored, no command is added.
        String action =
            (String) session.removeValue("updateGuiAction");
        
        if (action != null) {
            ActionData command = ActionDataUtil.createActionData(action);
            viewState.addCommand(command);
        }
    }
}
