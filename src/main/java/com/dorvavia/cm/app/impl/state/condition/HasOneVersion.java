/*
 * Holds when the server reports exactly one version for the session's current content. A null
 * content id gives false. Server errors become a StateMachineException carrying a message key, so
 * the caller sees a failure rather than a false result.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;

/**
 * Has true when there is exactly one version of the current content.
 */
public class HasOneVersion implements Condition {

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

                                    VersionInfo[] versionInfos =
                                        session.getPolicyCMServer().getVersionInfos(vci);

                                    // Zero versions and two or more versions both fail; for
                                    // example, content with versions 1 and 2 gives length 2 and
                                    // false.
                                    if (versionInfos.length != 1) {
                                        return false;
                                    }

                                    return true;
                                } catch (CMException cme) {
                                    // The message key cm.msg.ErrorWhileCheckingVersions travels
                                    // with the exception alongside the plain text and the cause.
                                    throw new StateMachineException("Error while checking " +
                                            "number of versions",
                                            "cm.msg.ErrorWhileCheckingVersions", cme);
                                }
    }
}
