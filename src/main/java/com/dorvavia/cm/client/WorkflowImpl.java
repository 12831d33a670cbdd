/*
 * Wraps a workflow content. Its actions and states are fetched from the CM server by this
 * content's id, and its workflow type is kept as a content reference.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policy.WorkflowPolicy;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;

class WorkflowImpl extends ContentWrapper implements Workflow
{

    private final CMServer _cmServer;

    public WorkflowImpl(Content content, CMServer cmServer)
    {
        super(content, WorkflowPolicy.class);

        _cmServer = cmServer;
    }

    public WorkflowAction[] getAllActions()
    {
        // A CMException is rethrown as ServerRuntimeException, so this method declares no checked
        // exception; getAllStates does the same.
        try {
            return _cmServer.getAllActions(getContentId());
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        }
    }

    public WorkflowState[] getAllStates()
    {
        try {
            return _cmServer.getAllStates(getContentId());
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        }
    }

    /**
     * The type id is stored as a content reference in group "dorvavia.Workflow" under "typeId".
     */
    public ContentId getWorkflowTypeId() throws CMException
    {
        return getContentReference("dorvavia.Workflow", "typeId");
    }

    public void setWorkflowTypeId(ContentId workflowTypeId) throws CMException
    {
        // Stored at the same group and name that getWorkflowTypeId reads.
        setContentReference("dorvavia.Workflow", "typeId", workflowTypeId);
    }
}
