/*
 * Keeps the workflow in the content reference named workflowIdToInherit by overriding the getter
 * and setter, and makes setWorkflowIdOnCommit write at once instead of waiting for preCommit.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class WorkflowToInheritSelectPolicy extends WorkflowSelectPolicy implements SystemPolicy
{
    @Override
    protected void initSelf()
    {
        super.initSelf();
    }

    @Override
    public VersionedContentId getWorkflowId() throws CMException
    {
        ContentId workflowId = getContentReference("workflowIdToInherit");
        VersionedContentId retVal;

        // translate unversioned or symbolic (version -2) references
        if (workflowId != null &&
            (!(workflowId instanceof VersionedContentId) ||
            workflowId.getVersion() == -2))
        {
            // The server resolves these ids to a VersionedContentId.
            retVal = getCMServer().translateSymbolicContentId(workflowId);
        }
        else
        {
            // Reached for null and for versioned ids other than -2; null casts to null.
            retVal = (VersionedContentId)workflowId;
        }

        return retVal;
    }

    @Override
    public void setWorkflowId(VersionedContentId workflowId) throws CMException
    {
        this.setContentReference("workflowIdToInherit", workflowId);
    }

    @Override
    public void setWorkflowIdOnCommit(ContentId reference) throws CMException
    {
        // The parent's commit flag stays unset, so the parent's preCommit does not write this
        // value again.
        setWorkflowId(translate(reference));
    }
}
