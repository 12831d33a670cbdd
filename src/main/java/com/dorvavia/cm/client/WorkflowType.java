package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Object model of a Dorvavia WorkflowType.
 *
 * A WorkflowType specifies which Java WorkflowHandler class to use.
 */
@PublicApi
public interface WorkflowType extends Content
{
    /**
     * Unlike the setter, this declares no checked exception.
     */
    String getWorkflowHandlerClassName();

    /**
     * Set the class name of the WorkflowHandler to use.
     */
    void setWorkflowHandlerClassName(String className)
        throws CMException, ClassNotFoundException;
}
