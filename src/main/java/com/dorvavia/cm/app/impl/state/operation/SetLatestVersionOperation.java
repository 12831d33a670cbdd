/*
 * Moves the session onto the newest version of its content: it takes the latest version id from
 * the current versioned id and passes it to updateContentId. A CMException from either call
 * becomes a StateMachineException with a localizable message key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

public class SetLatestVersionOperation implements Operation {

    @Override
    public void execute(ViewState viewState) throws StateMachineException {
        
        try {
            ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

            VersionedContentId id = session.getContentId();

            session.updateContentId(id.getLatestVersionId());
            
        } catch(CMException cme) {
            
            throw new StateMachineException("Error while updating content id",
                "cm.msg.ErrorWhileUpdatingId", cme);
            
        }

    }

}
