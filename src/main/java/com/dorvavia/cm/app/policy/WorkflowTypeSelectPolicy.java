/*
 * Selects a workflow type. The setter writes only when the value changes, prepareSelf flags a
 * required field that has no type, and hasNoneOption is read from a policy parameter in initSelf.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policy.WorkflowPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class WorkflowTypeSelectPolicy extends WorkflowPolicy implements SystemPolicy
{
    protected boolean hasNoneOption;

    @Override
    protected void initSelf()
    {
        hasNoneOption = PolicyUtil.getParameterAsBoolean("hasNoneOption", true, this);
    }
    
    @Override
    public void setWorkflowTypeId(ContentId reference) throws CMException
    {
        // A null current type always writes through, even for a null reference; an equal non-null
        // reference skips the write, so nothing reaches the parent setter.
        if (getWorkflowTypeId() == null || !getWorkflowTypeId().equals(reference)) {
            super.setWorkflowTypeId(reference);  
        }
    }

    /**
     * Checks if the required option is selected.
     */
    @Override
    public PrepareResult prepareSelf()
        throws CMException
    {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil.getLabelOrName(this));

        if (PolicyUtil.isRequired(this) && getWorkflowTypeId() == null) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        }

        return prepareResult;
    }

    public boolean hasNoneOption()
    {
        return hasNoneOption;
    }
}
