/*
 * When the session value "insertTargetAsSecurityParent" is true, defaulting to false, sets the
 * security parent of the top policy's content to the session's "insertTarget" id.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

public class UpdateSecurityForInsertIdOperation implements Operation
{
    public void execute(ViewState viewState) throws StateMachineException
    {
        try {
            ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);

            if (ContentSessionUtil.getValueAsBoolean("insertTargetAsSecurityParent", false, session)) {
                Policy mainPolicy = session.getTopPolicy();

                // Use the insert target as security parent if none is set or it differs.
                ContentId currentId = mainPolicy.getContent().getSecurityParentId();

                ContentId parentId = ContentSessionUtil.getValueAsContentId("insertTarget", session);
                // No current parent: the insert target is written, even if it is null. Current
                // parent but no insert target: nothing changes. Both present: they are compared by
                // their getContentId() values, and the target is written only when those differ.
                if (currentId == null ||
                    parentId != null && !parentId.getContentId().equals(currentId.getContentId())) {
                    mainPolicy.getContent().setSecurityParentId(parentId);
                }
            }
        } catch (CMException cme) {
            // The same message and key as the parent id update are used here.
            throw new StateMachineException("Error while updating parent id",
                "cm.msg.ErrorWhileUpdatingId", cme);
        }
    }
}
