package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.Workflow;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implementation of the Workflow policy. Many of the methods in this policy will forward
 * the call to the next data component in the policy. (It will always skip its own
 * data component and the last data component in the policy.)
 * <p>
 * Note: This call is not tread safe.
 *  
 */
@PublicApi
public class WorkflowPolicy extends ContentPolicy implements Workflow
{
    /**
     * Read and written on the unwrapped content only, unlike the action and state lists below.
     */
    public ContentId getWorkflowTypeId() throws CMException {
        return getContentInternal().getWorkflowTypeId();
    }

    public void setWorkflowTypeId(ContentId workflowTypeId) throws CMException {
        getContentInternal().setWorkflowTypeId(workflowTypeId);
    }

    /**
     * The first non-null array from the contents before the last one wins, even when it is empty.
     * Otherwise the unwrapped content answers.
     */
    public WorkflowAction[] getAllActions() {
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof Workflow)
            {
                Workflow content = (Workflow) contents[i];
                WorkflowAction[] result = content.getAllActions();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getAllActions();
    }

    /**
     * Same lookup order as getAllActions.
     */
    public WorkflowState[] getAllStates() {
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof Workflow)
            {
                Workflow content = (Workflow) contents[i];
                WorkflowState[] result = content.getAllStates();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getAllStates();
    }
    
    /**
     * Throws ClassCastException if the unwrapped content is not a Workflow.
     */
    protected Workflow getContentInternal()
    {
        return (Workflow) getContentUnwrapped();
    }
}
