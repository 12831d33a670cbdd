/*
 * Extends the client version record with the component, content reference and file version numbers
 * of a content version, plus its workflow approval time and approver. Approval time is a
 * millisecond timestamp with -1 as the not-approved marker, and both isWorkflowApproved and
 * getVersionApproveDate test for that marker.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.client.impl.VersionInfoImpl;
import com.dorvavia.user.server.UserId;

import java.util.Date;

public class VersionInfo extends VersionInfoImpl {
    private static final long serialVersionUID = 1L;

    private final int componentsVersion;
    private final int contentRefsVersion;
    private final int filesVersion;

    // -1 when not approved by a workflow
    private final long workflowApproved;

    private final UserId approvedBy;

    /**
     * The first six values go to the parent; the remaining version numbers, approval time and
     * approver are stored here without checks.
     */
    public VersionInfo(int version, int createdOnBranch,
            int previousVersion,
            int componentsVersion,
            int contentRefsVersion,
            int filesVersion,
            long committed,
            long workflowApproved,
            UserId createdBy,
            UserId committedBy,
            UserId approvedBy) {
        super(version, createdOnBranch, previousVersion, committed,
                createdBy, committedBy);

        this.componentsVersion = componentsVersion;
        this.contentRefsVersion = contentRefsVersion;
        this.filesVersion = filesVersion;
        this.workflowApproved = workflowApproved;
        this.approvedBy = approvedBy;
    }

    public int getComponentsVersion() {
        return componentsVersion;
    }

    public int getContentRefsVersion() {
        return contentRefsVersion;
    }

    public int getFilesVersion() {
        return filesVersion;
    }

    public UserId getApprovedBy() {
        return approvedBy;
    }

    public long getWorkflowApproved() {
        return workflowApproved;
    }

    public boolean isWorkflowApproved() {
        return workflowApproved != -1;
    }

    /**
     * The date when this version of the content was approved by a workflow.
     *
     * @return The date, or null if no approval was yet done
     */
    public Date getVersionApproveDate() {
        // The -1 check keeps the marker from turning into a date one millisecond before the epoch;
        // a value of 0 still yields the epoch date.
        if (workflowApproved != -1) {
            return new Date(workflowApproved);
        } else {
            return null;
        }
    }
}
