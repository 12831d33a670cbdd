package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.ParentUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;

public class UpdateParentIdOperation implements Operation
{
    /**
     * A parent id already registered on the content wins over the client's insertParent value. If
     * neither exists, nothing changes.
     */
    public void execute(ViewState viewState) throws StateMachineException
    {
        try {
            ContentSessionImpl session =
                ContentSessionUtil.getContentSession(viewState);

            Policy mainPolicy = session.getTopPolicy();

            // If the parent id is set on the content, i.e. the registered parent id,
            // use that.
            ContentId parentId = ParentUtil.getParentId(mainPolicy.getContentId(),
                    "insertParentId", session.getPolicyCMServer());

            if (parentId == null) {
                // The parent id is not set on the content.
                // Instead, use the content id passed by the client as the desired parent id.
                parentId = ContentSessionUtil.getValueAsContentId(
                    "insertParent", session);
                // Only a top policy that is itself a Content gets the id registered. For any other
                // policy, the client value is read but not stored.
                if (parentId != null && mainPolicy instanceof Content) {
                    // Register the parent id on the content using the "insertParentId"
                    // content list option id in the content.
                    ParentUtil.setParentId((Content)mainPolicy, "insertParentId", parentId);
                }
            }
        } catch (CMException cme) {
            throw new StateMachineException("Error while updating parent id",
                "cm.msg.ErrorWhileUpdatingId", cme);
        }
    }
}
