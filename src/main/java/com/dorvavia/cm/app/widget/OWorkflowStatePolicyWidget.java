/*
 * Displays the label of the content's current workflow state as read-only text.
 * initValueFromPolicy copies the label into state, and localRender prints it localized, or nothing
 * while it is null.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.WorkflowAwareContentPolicy;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OWorkflowStatePolicyWidget extends OFieldPolicyWidget
	implements Viewer, Editor
{
    protected static final String CLASS = OWorkflowStatePolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Label of the current workflow state.
     */
    protected String state;

    /**
     * A null workflow state leaves the previous label in place; a CMException propagates to the
     * caller.
     */
    public void initValueFromPolicy()
    	throws CMException
    {
        WorkflowState workflowState = getWorkflowAwareContentPolicy().getWorkflowState();

        if (workflowState != null)
            state = workflowState.getLabel();
    }

    /**
     * Logs the actual and expected class names and returns null when the policy is not workflow
     * aware.
     */
    protected WorkflowAwareContentPolicy getWorkflowAwareContentPolicy()
    {
        try {
            return (WorkflowAwareContentPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getWorkflowAwareContentPolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + WorkflowAwareContentPolicy.class.getName(), cce);
            return null;
        }
    }

    public void localRender(OrchidContext oc)
    	throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        if (state != null)
            device.printLocalized(state);
    }
}
