/*
 * Holds when a committed version of the session's current content exists on the server. It derives
 * the latest committed version id from the session's versioned id and asks the server whether that
 * content exists. A null content id gives false, and server errors become a StateMachineException
 * with a message key.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

public class IsCommitted implements Condition {

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        ContentSessionImpl session =
            ContentSessionUtil.getContentSession(viewState);

        try {
                                    VersionedContentId vci = session.getContentId();
                                    if (vci == null) {
                                        return false;
                                    }

                                    // Only the existence of the derived version is tested, not
                                    // whether it equals the version held in the session.
                                    return session.getPolicyCMServer().contentExists(
                                        vci.getLatestCommittedVersionId());
                                } catch (CMException cme) {
                                    throw new StateMachineException("Error while checking " +
                                        "latest committed version.",
                                        "cm.msg.ErrorWhileCheckingLatestCommitted", cme);
                                }
    }

}
