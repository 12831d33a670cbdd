/*
 * Queues a command for the configured action on the view state, and ties it to the session's top
 * content when one is open.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.policy.Policy;

/**
 * Places an ActionData command on the ViewState.
 */
public class AddActionCommandOperation
    implements Operation
{
    /**
     * Action name handed to ActionDataUtil; it is set once by the constructor.
     */
    private String action;

    public AddActionCommandOperation(String action) {
        this.action = action;
    }
    
    public void execute(ViewState viewState) throws StateMachineException {
        ContentSessionImpl session =
            ContentSessionUtil.getContentSession(viewState);

        Policy policy = session.getTopPolicy();
        
        ActionData command;
                
        // Without a top policy there is no content id to attach, so a plain action command is
        // built instead.
        if (policy != null) {
            command = ActionDataUtil.createContentActionData(action,
                policy.getContentId());
        } else {
            command = ActionDataUtil.createActionData(action);
        }
        
        // The command is only queued on the view state; nothing here runs it.
        viewState.addCommand(command);
    }
}
