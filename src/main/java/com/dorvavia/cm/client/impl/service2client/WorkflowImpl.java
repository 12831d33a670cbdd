/*
 * Exposes workflow content through the Workflow interface: the workflow type is read and written
 * as a content reference via the inherited ContentImpl accessors, while the actions and states are
 * fetched from the container (cmServer) using this content's id. Each public method logs entry and
 * exit, with the exit call in a finally block so it is logged even when the call fails. The action
 * and state getters declare no checked exceptions, so a CMException from the container is rethrown
 * wrapped in an unchecked ServerRuntimeException.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.Workflow;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.WorkflowPolicy;
import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.service.cm.api.content.ContentTransfer;

import java.util.logging.Logger;

/**
 * Workflow content. Its workflow type is stored as a content reference in group
 * "dorvavia.Workflow", name "typeId".
 */
public class WorkflowImpl extends ContentImpl implements Workflow
{
    /**
     * Source class name passed to every logger entering/exiting call.
     */
    private static final String CLASS = WorkflowImpl.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    public WorkflowImpl(ClientContentContainer cmServer, ContentTransfer contentTransfer,
            boolean isWritable)
    {
        super(cmServer, contentTransfer, isWritable);
    }

    /**
     * Default policy created for workflow content is a WorkflowPolicy.
     */
    public Policy createDefaultPolicyInstance()
    {
        return new WorkflowPolicy();
    }

    public WorkflowAction[] getAllActions()
    {
        String methodName = "getAllActions";
        logger.entering(CLASS, methodName);

        try {
            // The container resolves the actions for the workflow identified by this content's id.
            return cmServer.getAllActions(getContentId());
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        } 
    }

    public WorkflowState[] getAllStates()
    {
        String methodName = "getAllStates";
        logger.entering(CLASS, methodName);

        try {
            // Same lookup and CMException wrapping as getAllActions, but for states.
            return cmServer.getAllStates(getContentId());
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        } 
    }

    public ContentId getWorkflowTypeId() throws CMException
    {
        String methodName = "getWorkflowTypeId";
        logger.entering(CLASS, methodName);

        try {
            // Same group and name as setWorkflowTypeId, so a value set there is read back here.
            return getContentReference("dorvavia.Workflow", "typeId");
        } finally {
            logger.exiting(CLASS, methodName);
        } 
    }

    public void setWorkflowTypeId(ContentId workflowTypeId) throws CMException
    {
        String methodName = "setWorkflowTypeId";
        logger.entering(CLASS, methodName);

        try {
            setContentReference("dorvavia.Workflow", "typeId", workflowTypeId);
        } finally {
            logger.exiting(CLASS, methodName);
        } 
    }

}
