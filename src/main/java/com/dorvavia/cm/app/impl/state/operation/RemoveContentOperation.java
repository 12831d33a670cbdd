/*
 * Deletes the content addressed by the session's versioned content id through the policy CM
 * server. A CMException is turned into a StateMachineException with a localizable message key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

public class RemoveContentOperation implements Operation
{

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        try
        {
            // The versioned id is passed unchanged; removeContent decides what it removes for that
            // id.
            VersionedContentId vci = session.getContentId();

            session.getPolicyCMServer().removeContent(vci);
        }
        catch (CMException cme)
        {

            throw new StateMachineException(
                "Error while removing content", "cm.msg.ErrorWhileRemovingContent", cme);
        }

    }

}
