/*
 * Policy that, before each commit, records the committing user's login name at the front of the
 * content's associated users through AssociatedUserAccessor. Lookup failures are logged, and the
 * commit goes on without the name.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.Caller;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssociatedUsersPolicy extends ChildlessPolicyImplBase {
    private static final Logger LOG = LogUtil.getLog();

    private AssociatedUserAccessor associatedUsers = new AssociatedUserAccessor();

    @Override
    public void preCommit() throws CMException {
        super.preCommit();

        // Runs after the inherited pre-commit steps, on the content about to be committed.
        associateCommittingUserWithArticle();
    }

    private void associateCommittingUserWithArticle() {
        PolicyCMServer cmServer = getCMServer();

        Caller currentCaller = cmServer.getCurrentCaller();

        // The caller's principal id string is used as an external content id and resolved to the
        // user's policy.
        ExternalContentId extUid = new ExternalContentId(currentCaller.getUserId().getPrincipalIdString());

        try {
            // The cast fails when the resolved policy is not UserData; that ClassCastException is
            // caught below.
            UserData userPolicy = (UserData) cmServer.getPolicy(extUid.getContentId());
            associatedUsers.addAssociatedUser(getContent(), userPolicy.getLoginName());
        } catch (CMException e) {
            // Only logged, never rethrown, so a missing user record does not block the commit.
            LOG.log(Level.WARNING, "Couldn't get user data for current caller, not recording as associated user", e);
        } catch (ClassCastException e) {
            LOG.log(Level.WARNING, "Couldn't get user data for current caller, not recording as associated user", e);
        }
    }
}
