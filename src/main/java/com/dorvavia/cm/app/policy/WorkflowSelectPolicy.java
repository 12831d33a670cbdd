/*
 * Holds the chosen workflow as this policy's single reference, and resolves each incoming
 * ContentId through the CM server before setWorkflowId stores it. setWorkflowIdOnCommit records a
 * resolved id and a flag, and preCommit applies them after the base preCommit. prepareSelf reports
 * a value-required error when the policy is required and no workflow is set.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policy.WorkflowAwareContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class WorkflowSelectPolicy extends WorkflowAwareContentPolicy implements SingleReference, SystemPolicy
{
    protected boolean hasNoneOption;

    private boolean updateOnCommit;

    private VersionedContentId updateOnCommitReference;

    @Override
    protected void initSelf()
    {
        hasNoneOption = PolicyUtil.getParameterAsBoolean("hasNoneOption", true, this);
    }

    /**
     * Checks if the required option is selected.
     */
    @Override
    public PrepareResult prepareSelf()
        throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));

        if (PolicyUtil.isRequired(this) && getWorkflowId() == null)
        {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        }

        return prepareResult;
    }

    public boolean hasNoneOption()
    {
        return hasNoneOption;
    }

    public void setWorkflowIdOnCommit(ContentId reference) throws CMException
    {
        this.updateOnCommit = true;
        // The id is resolved at the time of this call, not at commit; a null reference is kept as
        // null and passed on later.
        this.updateOnCommitReference = translate(reference);
    }

    @Override
    public void preCommit() throws CMException
    {
        super.preCommit();

        // The flag is never cleared, so each later preCommit on this instance applies the same
        // stored reference again.
        if (updateOnCommit)
        {
            setReference(updateOnCommitReference);
        }
    }

    @Override
    public ContentId getReference() throws CMException
    {
        return getWorkflowId();
    }

    @Override
    public void setReference(ContentId reference) throws CMException
    {
        setWorkflowId(translate(reference));
    }

    /**
     * Null stays null without a server call; any other id goes through translateSymbolicContentId.
     */
    VersionedContentId translate(ContentId reference) throws CMException
    {
        VersionedContentId translated = null;

        if (reference != null)
        {
            translated = getCMServer().translateSymbolicContentId(
                reference);
        }
        return translated;
    }
}
