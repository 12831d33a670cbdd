/*
 * Wraps content under ArticlePolicy and lists or checks the workflow actions the current user may
 * run through CMServer. getWorkflowActions asks the server for every action on this content and
 * keeps those that checkPermission allows against the workflow id. checkPermission asks the server
 * only for transitions that name a permission; any other action is allowed. doWorkflowAction
 * rejects an action with OperationNotAllowedException when that check fails.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.policy.ArticlePolicy;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.ejb.cm.workflow.WorkflowTransition;

import java.util.ArrayList;

class ArticleImpl extends ContentWrapper {
    private final CMServer _cmServer;

    public ArticleImpl(Content content, CMServer cmServer) {
        super(content, ArticlePolicy.class);
        _cmServer = cmServer;
    }

    public VersionedContentId getWorkflowId() throws CMException {
        VersionedContentId result = null;

        return result;
    }

    public void setWorkflowId(VersionedContentId workflowId) throws CMException {
    }

    public WorkflowState getWorkflowState() throws CMException {
        return null;
    }

    public WorkflowAction[] getWorkflowActions() throws CMException {
        // With no workflow id the result stays this empty array, not null.
        WorkflowAction[] retVal = new WorkflowAction[0];

        VersionedContentId workflowId = getWorkflowId();

        if (workflowId != null) {
            WorkflowAction[] allActions = _cmServer.getAllActions(getContentId());
            ArrayList<WorkflowAction> actions = new ArrayList<WorkflowAction>();

            for (int i = 0; i < allActions.length; i++) {
                WorkflowAction action = allActions[i];
                if (checkPermission(action, workflowId)) {
                    actions.add(action);
                }
            }

            // Passing the zero-length array lets toArray allocate one of exactly the kept size,
            // for example 2 of 5 actions.
            retVal = actions.toArray(retVal);
        }

        return retVal;
    }

    public void doWorkflowAction(WorkflowAction action) throws CMException {
        VersionedContentId workflowId = getWorkflowId();

        if (!checkPermission(action, workflowId)) {
            throw new OperationNotAllowedException("Not permitted to execute action " + action.getName());
        }
    }

    /**
     * Defaults to allowed; only a WorkflowTransition whose permission is not null goes to the
     * server.
     */
    boolean checkPermission(WorkflowAction action,
            VersionedContentId workflowId) throws CMException {
        boolean retVal = true;

        if (action instanceof WorkflowTransition) {
            WorkflowTransition transition = (WorkflowTransition) action;
            String permission = transition.getPermission();

            if (permission != null) {
                retVal = _cmServer.checkPermission(workflowId, permission, true);
            }
        }
        return retVal;
    }
}
