package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * The test() method in a WorkflowCondition is called when deciding if a
 * transition may be executed.
 */
public interface WorkflowCondition extends Serializable {
    /**
     * Declared Serializable, so a condition held by a WorkflowTransition must serialize with it.
     * Locks, permissions and sessions can all make the check fail.
     */
    public boolean test(WorkflowStateStorage context,
                        WorkflowTransition operationName,
                        Caller caller)
    throws RemoteException, LockException, PermissionDeniedException,
           InvalidSessionKeyException;
}
