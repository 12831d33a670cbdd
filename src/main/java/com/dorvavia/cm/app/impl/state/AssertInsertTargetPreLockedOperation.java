/*
 * Makes sure the content that an insertion will go into is locked by the current caller before the
 * insertion starts. It reads the target id from the content session value "insertTarget" and takes
 * a lock on the latest committed version when nobody holds one. It records the id as
 * "preLockedInsertTargetId" only in that case. If someone else holds the lock, or any step fails,
 * it throws a StateMachineException instead.
 */
package com.dorvavia.cm.app.impl.state;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.operation.StateMachineExceptionFactory;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMServer;
import com.dorvavia.cm.client.CMServerProvider;
import com.dorvavia.cm.client.Creator;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

public class AssertInsertTargetPreLockedOperation implements Operation {
    /**
     * One factory per operation instance, used for both lock-conflict paths below.
     */
    private final StateMachineExceptionFactory stateMachineExceptionFactory =
        new StateMachineExceptionFactory();

    @Override
    public void execute(ViewState viewState) throws StateMachineException {
        ContentSessionImpl contentSession =
            ContentSessionUtil.getContentSession(viewState);

        Policy topPolicy = contentSession.getTopPolicy();

        ContentId targetId = null;

        PolicyCMServer cmServer = null;

        try {
            cmServer = topPolicy.getCMServer();

            targetId =
                ContentSessionUtil.getValueAsContentId(
                    "insertTarget", contentSession);

            if (targetId == null) {
                // Caught by the general handler below and turned into the generic insertion error.
                throw new CMException("Target content id is missing or invalid");
            }

            // -8 selects the latest committed version
            VersionedContentId insertTargetIdLatestCommitted =
                targetId
                    .getOtherVersionId(-8);

            // Assumes the policy server is also a CMServerProvider; if it is not, the
            // ClassCastException reaches the general handler below.
            CMServer clientCmServer =
                ((CMServerProvider) cmServer).getCMServer();

            // check if the content is locked

            boolean locked = LockUtil.isLocked(targetId, cmServer);

            if (!locked) {

                // we don't have a lock on the insert target so lock it before we
                // start the insertion process

                com.dorvavia.cm.client.Content contentVersionId = Creator
                    .createLockedContentVersion(clientCmServer,
                        insertTargetIdLatestCommitted);

                // The returned policy is not kept; only the call itself is made on the new locked
                // version.
                cmServer.getPolicyFor(contentVersionId);

                // keep the id of the locked insert target
                contentSession.setValue(
                    "preLockedInsertTargetId",
                    targetId);

            } else {

                // The target does have a lock but the question is if it's ours
                // (the user), otherwise we have to throw an exception

                boolean callerHasLock = LockUtil.isLockedByCaller(targetId,
                    contentSession.getCaller(), cmServer);

                // A target the caller already holds is left as is and nothing is recorded in the
                // session, so "preLockedInsertTargetId" marks only locks taken here.
                if (!callerHasLock) {
                    throw stateMachineExceptionFactory
                        .createAlreadyLockedStateMachineException(cmServer,
                            targetId);
                }
            }

        }
        catch (StateMachineException e) {
            // Rethrown as is, so the already-locked exception is not wrapped again by the handler
            // below.
            throw e;
        }
        catch (Exception t) {

            // A LockException from any step, such as taking the lock, is reported the same way as
            // a lock held by another user.
            if (t instanceof LockException) {
                throw
                    stateMachineExceptionFactory.createAlreadyLockedStateMachineException(
                        cmServer, targetId);
            }

            throw new StateMachineException("Error while inserting",
                "cm.msg.ErrorWhileInserting", t);
        }

    }
}
