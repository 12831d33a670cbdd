package com.dorvavia.cm.policy;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.WorkflowAwareContent;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implementation of the WorkflowAwareContent policy. Many of the methods in this
 * policy will forward the call to the next data component in the policy. (It will
 * always skip its own data component and the last data component in the policy.)
 * <p>
 * Note: This call is not tread safe.
 *  
 */
@PublicApi
public class WorkflowAwareContentPolicy extends ContentPolicy implements WorkflowAwareContent
{
    public VersionedContentId getWorkflowId() throws CMException {
        return getContentInternal().getWorkflowId();
    }

    /**
     * Earlier contents win in array order, and the loop never asks the last one. The unwrapped
     * content answers only when none before it is workflow aware or all return null.
     */
    public WorkflowState getWorkflowState() throws CMException {
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof WorkflowAwareContent)
            {
                WorkflowAwareContent content = (WorkflowAwareContent) contents[i];
                WorkflowState result = content.getWorkflowState();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getWorkflowState();
    }

    /**
     * Same order as getWorkflowState. An empty but non-null array from an earlier content is
     * returned and ends the search.
     */
    public WorkflowAction[] getWorkflowActions() throws CMException {
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof WorkflowAwareContent)
            {
                WorkflowAwareContent content = (WorkflowAwareContent) contents[i];
                WorkflowAction[] result = content.getWorkflowActions();

                // Dont return nulls.
                if (result != null) {
                    return result;
                }
            }
        }
        
        return getContentInternal().getWorkflowActions();
    }

    public void setWorkflowId(VersionedContentId workflowId) throws CMException {
        getContentInternal().setWorkflowId(workflowId);
    }

    /**
     * Runs on the unwrapped content only, not on the earlier contents that getWorkflowState may
     * read from.
     */
    public void doWorkflowAction(WorkflowAction workflowAction) throws CMException {
        getContentInternal().doWorkflowAction(workflowAction);
    }
    
    /**
     * Throws ClassCastException if the unwrapped content is not WorkflowAwareContent.
     */
    protected WorkflowAwareContent getContentInternal()
    {
        return (WorkflowAwareContent) getContentUnwrapped();
    }
}
