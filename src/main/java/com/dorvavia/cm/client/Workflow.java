/*
 * Models a workflow content that refers to its workflow type by content id and lists every action
 * and state it offers.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Object model of a default Dorvavia version based workflow.
 */
@PublicApi
public interface Workflow
    extends Content
{
    ContentId getWorkflowTypeId()
        throws CMException;

    void setWorkflowTypeId(ContentId workflowType)
        throws CMException;

    /**
     * Unlike the type id accessors, these two list methods declare no CMException.
     */
    WorkflowAction[] getAllActions();

    WorkflowState[] getAllStates();
}
