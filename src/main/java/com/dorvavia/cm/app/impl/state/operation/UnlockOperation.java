/*
 * Forcibly removes the lock on the content behind the view state's content session.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.Content;

import java.util.logging.Logger;

public class UnlockOperation implements Operation
{
    private static final String CLASS = UnlockOperation.class.getName();
    
    private static Logger logger = Logger.getLogger(CLASS);
    
    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");
        
        try {
            // Kill all locks on this page.
            ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);
            
            // The session content id is first resolved against the server by
            // PolicyCMServerVersionUtil, and the content for the resolved id is the one unlocked.
            ContentId id =
                PolicyCMServerVersionUtil.getExistingContentIdOrLatestId(
                    session.getPolicyCMServer(), session.getContentId());
            
            // The cast assumes the server returns a Content for this id.
            Content content = (Content) session.getPolicyCMServer().getContent(
                id);
            
            content.forcedUnlock();
        }
        catch (Exception e) {
            throw new StateMachineException("Error while unlocking",
                "cm.msg.ErrorWhileUnlocking", e);
        }
        finally {
            logger.exiting(CLASS, "execute");
        }
    }
}
