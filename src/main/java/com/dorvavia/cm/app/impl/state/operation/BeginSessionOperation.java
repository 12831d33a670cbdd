/*
 * Initializes a content session from the request's action data. It resolves the content id and
 * decides between the exact requested version and the latest committed one. It then stores both
 * choices on the session and registers the session with its manager. Any failure, including an
 * unresolved id, is rethrown as a StateMachineException carrying the initialization message key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;

import java.util.logging.Logger;

/**
 * This operation should be performed before the user is allowed to
 * use the session. It is e.g. required to set the ContentId in the
 * content session.
 */
public class BeginSessionOperation
    implements Operation
{
    private static final String CLASS = BeginSessionOperation.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);
    
    public void execute(ViewState viewState)
        throws StateMachineException
    {
        // entering and exiting are paired through finally, so the trace shows an exit even when
        // the method fails.
        final String METHOD = "execute";

        logger.entering(CLASS, METHOD);

        try {
            ContentSessionImpl contentSession =
                ContentSessionUtil.getContentSession(viewState);


            ActionData actionData = viewState.getActionData();
            
            ContentId aid = ActionDataUtil.getContentId(actionData,
                contentSession.getPolicyCMServer());
        
            // This exception is thrown inside the try, so the catch below rewraps it with the
            // initialization message key.
            if (aid == null) {
                throw new StateMachineException(
                    "Could not get content id");
            }
            
            VersionedContentId contentId = null;
            boolean significantVersion = false;
            // The exact version is kept only when the action data asks for a significant version
            // and the id carries a version. For example, a flagged but unversioned id still
            // resolves to the latest committed version.
            if (ActionDataUtil.isSignificantVersion(actionData) &&
                aid instanceof VersionedContentId)
            {                    
                contentId = (VersionedContentId) aid;
                significantVersion = true;
            } else {
                contentId = aid.getLatestCommittedVersionId();                
            }
            
            contentSession.setSignificantVersion(significantVersion);
            contentSession.setContentId(contentId);
            // Registration comes last, so the manager only receives sessions whose content id and
            // version flag are already set.
            contentSession.getManager().addContentSession(
                contentSession);                        
        } catch (Exception e) {
            throw new StateMachineException(
                "Error while initializing",
                "cm.msg.ErrorWhileInitializing", e);
        } finally {
            logger.exiting(CLASS, METHOD);
        }
        
    }
}
