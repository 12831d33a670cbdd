package com.dorvavia.cm.client;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface WorkflowAware
{
    /**
     * This operation is only available if the VersionedContentId was used to
     * fetch the Content.
     */
    VersionedContentId getWorkflowId()
        throws CMException;

    /**
     * Current workflow state of this content.
     */
    WorkflowState getWorkflowState()
        throws CMException;

    WorkflowAction[] getWorkflowActions()
        throws CMException;

    /**
     * Assign an initial workflow to this Content.
     */
    void setWorkflowId(VersionedContentId workflowId)
        throws CMException;

    /**
     * Performs one action on this content's workflow.
     */
    void doWorkflowAction(WorkflowAction action)
        throws CMException;
}
