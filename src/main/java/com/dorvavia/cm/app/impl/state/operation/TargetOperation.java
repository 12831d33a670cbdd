/*
 * Queues a content action, with the name given at construction, on the view state, aimed at the
 * session's "insertTarget" content id.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

public class TargetOperation implements Operation {
	
	private final String action;

	public TargetOperation(String action) {
		this.action = action;
	}

	@Override
	public void execute(ViewState viewState) throws StateMachineException {
     	ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
     	
        ContentId targetId = ContentSessionUtil.getValueAsContentId("insertTarget", session);
        
        // Without an insert target no command is added and no error is raised.
        if (targetId == null) {
        	return;
        }
        
        ActionData command = ActionDataUtil.createContentActionData(action, targetId, true);
        
        // The command is only queued on the view state here, not executed.
        viewState.addCommand(command);
	}
}
