/*
 * Creates and commits a copy of the session's top policy, then queues two commands on the view
 * state: an info message and a view of the new copy. The cloneSecurityParent policy parameter
 * picks where the copy goes. "current" requires the copy to go under the original's security
 * parent and fails if the user may not, "currentOrHome" falls back to the default placement, and
 * any other value uses the default placement. Every exception, the permission failure included, is
 * rethrown as a StateMachineException.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ActionData;
import com.dorvavia.cm.app.impl.ActionDataUtil;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Capabilities;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.util.LocaleUtil;

import java.util.logging.Logger;

public class CopyOperation implements Operation {

    private static final String CLASS = CopyOperation.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    @Override
    public void execute(ViewState viewState) throws StateMachineException {
        logger.entering(CLASS, "execute");
        try {

            ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
            Policy mainPolicy = session.getTopPolicy();
            PolicyCMServer contentProvider = session.getPolicyCMServer();
            // Read up front because both the "current" and "currentOrHome" branches pass it as the
            // copy's parent.
            ContentId currentParent = mainPolicy.getContent().getSecurityParentId();

            // A missing parameter yields "home", which takes the default branch like any
            // unrecognised value.
            String securityParentConfigString = PolicyUtil.getParameter("cloneSecurityParent", "home", mainPolicy);
            Policy newPolicy;
            String message;

            if("current".equals(securityParentConfigString)) {
                // When this check fails no copy is created, and the CMException is rewrapped by
                // the catch below.
                if(!Capabilities.isCloneable(mainPolicy, contentProvider)) {
                    throw new CMException("Current user is not allowed to write to the current parent");
                }

                message = LocaleUtil.format("cm.msg.ShowingNewContentCopy", session.getMessageBundle());
                newPolicy = contentProvider.createContentCopy(mainPolicy.getContentId(), currentParent);
            } else if("currentOrHome".equals(securityParentConfigString)) {
                // Here cloneability chooses the placement instead of failing, and only the
                // fallback uses a distinct message key.
                if(Capabilities.isCloneable(mainPolicy, contentProvider)) {
                    message = LocaleUtil.format("cm.msg.ShowingNewContentCopy", session.getMessageBundle());
                    newPolicy = contentProvider.createContentCopy(mainPolicy.getContentId(), currentParent);
                } else {
                    // Current location is not an option, use default (home department)
                    message = LocaleUtil.format("cm.msg.ShowingNewContentCopyHomeDepartment", session.getMessageBundle());
                    newPolicy = contentProvider.createContentCopy(mainPolicy.getContentId());
                }
            } else {
                // Use default (home department)
                message = LocaleUtil.format("cm.msg.ShowingNewContentCopy", session.getMessageBundle());
                newPolicy = contentProvider.createContentCopy(mainPolicy.getContentId());
            }

            // Every branch reaches this commit, so the copy is persisted before any command is
            // queued.
            contentProvider.commitContent(newPolicy);
            VersionedContentId newId = newPolicy.getContentId();

            ActionData messageCommand = ActionDataUtil.createActionData("DISPLAY_INFO_MESSAGE");
            ActionDataUtil.setMessage(messageCommand, message);

            // The view action carries the copy's versioned id, not the original's, so the view
            // moves to the new content.
            ActionData viewCommand = ActionDataUtil.createContentActionData("view", newId);
            viewState.addCommand(messageCommand);
            viewState.addCommand(viewCommand);
        } catch (Exception e) {
            throw new StateMachineException("Error while committing changes to content",
                                            "cm.msg.ErrorWhileCommittingChanges",
                                            e);
        } finally {
            logger.exiting(CLASS, "execute");
        }
    }
}
