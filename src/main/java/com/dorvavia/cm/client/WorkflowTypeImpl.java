/*
 * Wraps a workflow type content whose handler class name is a component in group
 * "dorvavia.WorkflowType"; the server passed to the constructor is not kept.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.policy.WorkflowTypePolicy;

class WorkflowTypeImpl extends ContentWrapper implements WorkflowType
{

    public WorkflowTypeImpl(Content content, CMServer cmServer)
    {
        super(content, WorkflowTypePolicy.class);
    }

    public String getWorkflowHandlerClassName()
    {
        try {
            return getComponent("dorvavia.WorkflowType", "handlerClassName");
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        }
    }

    public void setWorkflowHandlerClassName(String workflowHandlerClassName)
            throws CMException, ClassNotFoundException
    {
        // A CMException from setComponent reaches the caller as ServerRuntimeException, as in the
        // getter.
        try {
            setComponent("dorvavia.WorkflowType", "handlerClassName",
                workflowHandlerClassName);
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        }
    }

}
