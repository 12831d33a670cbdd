package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.service.cm.api.RealContentId;

import java.io.Serializable;

/**
 * The workflow state of one content version: its workflow, current state, possible actions and
 * approval.
 */
public class VersionWorkflowInfo implements Serializable
{
    static final long serialVersionUID = 1L;

    private final RealContentId _contentId;
    private final RealContentId _workflowId;
    private final WorkflowState _currentWorkflowState;
    private final WorkflowAction[] _possibleWorkflowActions;
    private final String _approvedBy;
    private final long _approvedTime;

    /**
     * @param approvedBy the principal who approved the version, or null
     * @param approvedTime the time of approval, or -1 if not approved
     */
    public VersionWorkflowInfo(RealContentId contentId, RealContentId workflowId,
                               WorkflowState currentWorkflowState, WorkflowAction[] possibleWorkflowActions,
                               String approvedBy, long approvedTime)
    {
        _contentId = contentId;
        _workflowId = workflowId;
        _currentWorkflowState = currentWorkflowState;
        _possibleWorkflowActions = possibleWorkflowActions;
        _approvedBy = approvedBy;
        _approvedTime = approvedTime;
    }

    /**
     * The version this info describes.
     */
    public RealContentId getContentId()
    {
        return _contentId;
    }

    public RealContentId getWorkflowId()
    {
        return _workflowId;
    }

    public WorkflowState getCurrentWorkflowState()
    {
        return _currentWorkflowState;
    }

    public WorkflowAction[] getPossibleWorkflowActions()
    {
        return _possibleWorkflowActions;
    }

    public String getApprovedBy()
    {
        return _approvedBy;
    }

    public long getApprovedTime()
    {
        return _approvedTime;
    }

    public String toString()
    {
        return "VersionWorkflowInfo(CONTENT_ID:" + _contentId + ", WORKFLOW_ID:" + _workflowId +
               ", STATE:" + _currentWorkflowState + ", APPROVED_BY:" + _approvedBy + ")";
    }
}
