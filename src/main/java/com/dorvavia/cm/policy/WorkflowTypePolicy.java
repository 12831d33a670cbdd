package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.WorkflowType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implementation of the WorkflowType policy. Many of the methods in this policy will forward
 * the call to the next data component in the policy. (It will always skip its own
 * data component and the last data component in the policy.)
 * <p>
 * Note: This call is not tread safe.
 *  
 */
@PublicApi
public class WorkflowTypePolicy extends ContentPolicy implements WorkflowType
{
    /**
     * The first non-null name from the earlier contents wins, and an empty string counts as found.
     */
    public String getWorkflowHandlerClassName() {
        Content[] contents = getContents();
        
        // Skip own content.
        for (int i=0; i<contents.length-1; i++)
        {
            if (contents[i] instanceof WorkflowType)
            {
                WorkflowType content = (WorkflowType) contents[i];
                String result = content.getWorkflowHandlerClassName();
                
                // Dont return nulls.
                if (result != null)
                    return result;
            }
        }
        
        return getContentInternal().getWorkflowHandlerClassName();
    }

    /**
     * Written only on the unwrapped content, so a non-null name from an earlier content still wins
     * on read.
     */
    public void setWorkflowHandlerClassName(String workflowHandlerClassName)
        throws CMException, ClassNotFoundException
    {
        getContentInternal().setWorkflowHandlerClassName(workflowHandlerClassName);
    }

    protected WorkflowType getContentInternal()
    {
        return (WorkflowType) getContentUnwrapped();
    }
}
