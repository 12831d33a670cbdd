/*
 * Replaces the session's content id with the id found in the current action data under
 * "contentIdUpdate" and records whether that id named a version. When the action data holds no
 * such id, the session is left unchanged.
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
import com.dorvavia.cm.client.CMException;

public class UpdateContentIdOperation implements Operation {

    public void execute(ViewState viewState) throws StateMachineException {

        try {
            ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
            ActionData actionData = viewState.getActionData();
            ContentId newContentId = ActionDataUtil.getContentId(actionData, "contentIdUpdate");
            if(newContentId != null) {
                // An unversioned id is wrapped with the fixed version -8 and marked not
                // significant; an id that already is a VersionedContentId is used as is and marked
                // significant. For example, a plain id becomes new VersionedContentId(id, -8) with
                // significantVersion false.
                if(!(newContentId instanceof VersionedContentId)) {
                    session.updateContentId(new VersionedContentId(newContentId, -8));
                    session.setSignificantVersion(false);
                }
                else {
                    session.updateContentId((VersionedContentId)newContentId);
                    session.setSignificantVersion(true);
                }
            }

        } catch (CMException cme) {
            // A CMException from the lookups or the update is wrapped with the key
            // cm.msg.ErrorWhileUpdatingId.
            throw new StateMachineException("Error while updating content id",
                                            "cm.msg.ErrorWhileUpdatingId", cme);
        }
    }

}
