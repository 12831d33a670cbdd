/*
 * Builds the exception for a target content that is locked by another user, filling the localized
 * message with the target's id string and the locker's name.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.LockUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

import java.util.logging.Level;

public class StateMachineExceptionFactory
{
    public StateMachineException createAlreadyLockedStateMachineException(
            PolicyCMServer policyCMServer, ContentId targetId) throws StateMachineException
    {
        String lockerName;

        try {
            lockerName = LockUtil.getLockerName(policyCMServer, targetId);
        } catch (CMException e) {
            // A failed lookup does not abort: the text "unknown" stands in for the name and a
            // warning goes to InsertOperation's logger.
            lockerName = "unknown";

            InsertOperation.logger.log(Level.WARNING,
                    "Could not get locker name for content " + targetId);
        }

        StateMachineException targetLockedException = new StateMachineException(
                "Target content is locked by another user",
                "cm.msg.TargetContentLockedByOtherUser", targetId
                        .getContentIdString(), lockerName);

        targetLockedException.setShouldLog(false);

        // The exception is returned, not thrown, so the caller decides whether and when to throw
        // it.
        return targetLockedException;
    }
}
