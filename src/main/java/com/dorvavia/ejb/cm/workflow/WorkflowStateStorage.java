/*
 * Access to the current workflow state of whatever item a transition acts on, as passed to
 * WorkflowCondition.test and WorkflowOperation.execute. setState and updateTags can also fail with
 * LockException, while getState cannot.
 */
package com.dorvavia.ejb.cm.workflow;

import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.LockException;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;

import java.rmi.RemoteException;

public interface WorkflowStateStorage {
    public WorkflowState getState()
    throws RemoteException, PermissionDeniedException,
           InvalidSessionKeyException;
           
    public boolean updateTags()
    throws RemoteException, LockException, PermissionDeniedException,
        InvalidSessionKeyException;

    public void setState(WorkflowState state)
    throws RemoteException, LockException, PermissionDeniedException,
        InvalidSessionKeyException;
}
