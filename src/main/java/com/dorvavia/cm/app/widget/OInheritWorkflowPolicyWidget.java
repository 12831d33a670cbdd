/*
 * Shows which workflow content inherits. initValueFromPolicy reads the workflow id from an
 * InheritWorkflowPolicy, assigns an initial workflow when editing content that has none, and looks
 * up the workflow's name on the CM server. localRender then prints a localized label followed by
 * that name, or a localized no-workflow message.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.InheritWorkflowPolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders the policy.
 */
@PublicApi
public class OInheritWorkflowPolicyWidget
    extends OFieldPolicyWidget
    implements Editor, Viewer
{
    protected final static String CLASS = OInheritWorkflowPolicyWidget.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /*
     * state trackers for data to render
     */
    ContentId workflowId = null;
    /**
     * Set only when a workflow id exists, from that workflow's content name.
     */
    String workflowName = null;
    
    
    public void initValueFromPolicy() throws CMException 
    {
        InheritWorkflowPolicy policy = getInheritWorkflowPolicy();
        workflowId = policy.getWorkflowId();

        // Only edit mode creates a workflow; in view mode a missing id stays null and is shown as
        // no workflow.
        if (workflowId == null && PolicyWidgetUtil.isEditMode(this)) {
            /*
             * automatically add the workflow to a new policy
             */
            policy.setInitialWorkflow();
            /*
             * need to refresh the workflow id
             */
            workflowId = policy.getWorkflowId();
        }

        // The id is resolved to its policy through the CM server to obtain a displayable name.
        if (workflowId != null) {
            Policy workflow = getPolicy().getCMServer().getPolicy(workflowId);
            workflowName = workflow.getContent().getName();
        }
        
    }

    /**
     * Gets the policy from the widget, Log error if the downcast fails.
     */
    protected InheritWorkflowPolicy getInheritWorkflowPolicy() 
    {
        // Returns null after logging a warning with both class names when the widget's policy is
        // not an InheritWorkflowPolicy.
        try {
            return (InheritWorkflowPolicy)getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getInheritWorkflowPolicy",
                        "Wrong policy class, got " + getPolicy().getClass().getName() + 
                        " expected " + InheritWorkflowPolicy.class.getName(), cce );
        }
        return null;

    }


    public void localRender(OrchidContext oc) 
	throws OrchidException, IOException  
    {


	/*
	 * get handle on device
	 */
	Device device = oc.getDevice();

        device.printLocalized("cm.field.InheritWorkflow.label");
        device.println(" ");
	// Chooses by id rather than name, since the name is filled only when an id exists.
	if (workflowId != null) {
            /*
             * display workflow
             */
            device.println(workflowName);
        } else {
            /*
             * display that there is no workflow.
             */
            device.printLocalized("cm.field.InheritWorkflow.noWorkflow");
        }
        
    }

}
