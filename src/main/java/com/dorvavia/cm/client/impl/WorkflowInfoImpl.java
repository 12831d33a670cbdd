/*
 * Holds the versioning data of a committed content version, plus when its workflow approved it and
 * who approved it. The first constructor passes the version fields on to VersionInfoImpl. The
 * second copies them out of any VersionInfo and then delegates to the first. All fields are final,
 * so an instance never changes after it is built. An approval time of -1 means the version is not
 * approved: isWorkflowApproved then returns false and getVersionApproveDate returns null.
 */
package com.dorvavia.cm.client.impl;

import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.user.server.UserId;

import java.io.Serializable;
import java.util.Date;

public class WorkflowInfoImpl extends VersionInfoImpl implements WorkflowInfo, Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Approval time in milliseconds since the epoch, because it is handed to new Date as is; -1
     * marks a version that has not been approved.
     */
    private final long workflowApproved;
    private final UserId approvedBy;

    public WorkflowInfoImpl(int version, int createdOnBranch, 
            int previousVersion, long committed, long workflowApproved, 
            UserId createdBy, UserId committedBy, UserId approvedBy) {
        super(version, createdOnBranch, previousVersion, committed, createdBy, committedBy);

        this.workflowApproved = workflowApproved;
        this.approvedBy = approvedBy;
    }
    
    /**
     * Reads every field from vi, so vi must not be null.
     */
    public WorkflowInfoImpl(VersionInfo vi, long workflowApproved, UserId approvedBy) {
        this(vi.getVersion(), vi.getCreatedOnBranch(), vi.getPreviousVersion(), vi.getCommitted(),
                workflowApproved, vi.getCreatedBy(), vi.getCommittedBy(), approvedBy);
    }
    
    /* (non-Javadoc)
     * @see com.dorvavia.cm.WorkflowInfo#getApprovedBy()
     */
    @Override
    public UserId getApprovedBy() {
        return approvedBy;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.WorkflowInfo#getWorkflowApproved()
     */
    @Override
    public long getWorkflowApproved() {
        return workflowApproved;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.WorkflowInfo#isWorkflowApproved()
     */
    @Override
    public boolean isWorkflowApproved() {
        return workflowApproved != -1;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.WorkflowInfo#getVersionApproveDate()
     */
    @Override
    public Date getVersionApproveDate() {
        // -1 gives null instead of a Date one millisecond before the epoch.
        if(workflowApproved != -1) {
            return new Date(workflowApproved);
        }
        return null;
    }
}
