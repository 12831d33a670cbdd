package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

import java.util.logging.Logger;

/**
 * State machine operation that adds open view commands to the view state with
 * content id set to the main sessions content id.
 */
public class OpenContentViewCommandOperation implements Operation
{
    private static final String CLASS = OpenContentViewCommandOperation.class
            .getName();
    private static Logger logger = Logger.getLogger(CLASS);
    private String action;

    public OpenContentViewCommandOperation(String action) {
        this.action = action;
    }
    
    /**
     * The content id is read at execute time, so this should run after any operation that changes
     * the session's content id. Exceptions propagate.
     */
    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");

        try {
            ContentSessionImpl session = ContentSessionUtil
                    .getContentSession(viewState);

            ContentId mainContentId = session.getContentId();

            // create the command for the configured action on the main content
            ActionData command = ActionDataUtil.createContentActionData(
                    action, mainContentId);

            viewState.addCommand(command);
        }
        finally {
            logger.exiting(CLASS, "execute");
        }
    }
}
