package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Operations can be used to do additional work when a workflow
 * transition is executed.
 */
public interface WorkflowOperation extends Serializable {
    /**
     * Declared Serializable, so an operation held by a WorkflowTransition must serialize with it.
     * Locks, permissions and sessions can all abort it.
     */
    public boolean execute(WorkflowStateStorage context,
                           WorkflowTransition operationName,
                           Caller caller)
    throws RemoteException, LockException, PermissionDeniedException,
           InvalidSessionKeyException;

}
