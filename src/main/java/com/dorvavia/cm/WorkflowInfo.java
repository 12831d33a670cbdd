package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserId;

import java.io.Serializable;
import java.util.Date;

/**
 * A special version of VersionInfo that holds information about versions that
 * take part in a workflow.
 */
@PublicApi
public interface WorkflowInfo extends VersionInfo, Serializable {
    /**
     * Approval fields follow the commit fields of VersionInfo: a user, a flag, a timestamp and a
     * Date.
     */
    public UserId getApprovedBy();

    public boolean isWorkflowApproved();

    public long getWorkflowApproved();

    public Date getVersionApproveDate();
}
