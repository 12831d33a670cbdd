/*
 * Reads and writes a workflow handler class name, kept as component "handlerClassName" in group
 * "dorvavia.WorkflowType". The getter wraps CMException in an unchecked ServerRuntimeException,
 * while the setter searches the CMException's cause chain and rethrows a ClassNotFoundException
 * found there directly, so callers can handle that case apart from other storage errors.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ServerRuntimeException;
import com.dorvavia.cm.client.WorkflowType;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.WorkflowTypePolicy;
import com.dorvavia.service.cm.api.content.ContentTransfer;

import java.util.logging.Logger;

/**
 * Workflow type content. The handler class name is stored in group "dorvavia.WorkflowType",
 * component "handlerClassName".
 */
public class WorkflowTypeImpl extends ContentImpl implements WorkflowType
{
    private static final String CLASS = WorkflowTypeImpl.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS);

    public WorkflowTypeImpl(ClientContentContainer cmServer, ContentTransfer contentTransfer,
            boolean isWritable)
    {
        super(cmServer, contentTransfer, isWritable);
    }

    public Policy createDefaultPolicyInstance()
    {
        return new WorkflowTypePolicy();
    }

    public String getWorkflowHandlerClassName()
    {
        String methodName = "getWorkflowHandlerClassName";
        logger.entering(CLASS, methodName);

        try {
            return getComponent("dorvavia.WorkflowType", "handlerClassName");
        } catch (CMException e) {
            throw new ServerRuntimeException(e);
        } finally {
            logger.exiting(CLASS, methodName);
        } 
    }

    public void setWorkflowHandlerClassName(String handlerClassName)
            throws CMException, ClassNotFoundException
    {
        String methodName = "setWorkflowHandlerClassName";
        logger.entering(CLASS, methodName);

        try {
            setComponent("dorvavia.WorkflowType", "handlerClassName", handlerClassName);
        } catch (CMException e) {
            Throwable cause = e.getCause();

            // Walks down the cause chain until a ClassNotFoundException or the end. Example:
            // CMException caused by E caused by ClassNotFoundException stops on the third
            // throwable and rethrows it; with no such cause the loop ends at null.
            while (cause != null && !(cause instanceof ClassNotFoundException)) {
                cause = cause.getCause();
            }

            if (cause != null) {
                throw (ClassNotFoundException) cause;
            }

            // No ClassNotFoundException in the chain, so the original CMException propagates
            // unchanged.
            throw e;
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

}
