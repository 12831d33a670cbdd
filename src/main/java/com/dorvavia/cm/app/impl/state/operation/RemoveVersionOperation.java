/*
 * Removes one content version. It loads the content for the session's versioned id from the policy
 * CM server, casts it to Content and calls remove on it. A CMException is rethrown as a
 * StateMachineException with a localizable message key.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;

import java.util.logging.Logger;

public class RemoveVersionOperation implements Operation
{

    protected static final String CLASS = RemoveVersionOperation.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {

        ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);

        try
        {
            VersionedContentId vci = session.getContentId();

            // The returned object must be a Content; any other type raises a ClassCastException,
            // which this catch does not handle.
            Content c = (Content)session.getPolicyCMServer().getContent(vci);

            c.remove();
        }
        catch (CMException cme)
        {

            throw new StateMachineException(
                "Error while removing version", "cm.msg.ErrorWhileRemovingVersion", cme);
        }

    }

}
