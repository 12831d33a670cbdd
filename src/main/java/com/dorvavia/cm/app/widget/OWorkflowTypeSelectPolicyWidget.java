/*
 * Lets an editor pick a workflow type for a WorkflowTypeSelectPolicy from a select listing
 * contents of type "WorkflowType". The flow matches the workflow select: initSelf builds the
 * select, initValueFromPolicy preselects the stored id, storeSelf writes back, and preRender
 * refreshes before localRender. The select here is not versioned, and storeSelf writes on every
 * call.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTypeListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentSelect;
import com.dorvavia.cm.app.policy.WorkflowTypeSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OWorkflowTypeSelectPolicyWidget
	extends OFieldPolicyWidget
	implements Editor, Viewer
{
    protected static final String CLASS = OWorkflowTypeSelectPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Workflow type select.
     */
    private OContentSelect contentSelect;

    public void initSelf(OrchidContext oc)
    	throws OrchidException
    {
        contentSelect = new OContentSelect();

        // The model must be initialized with the context before it is attached to the select.
        ContentListModel model = new ContentTypeListModel("WorkflowType");
        model.init(oc);
        contentSelect.setModel(model);

        addAndInitChild(oc, contentSelect);
        // The policy is cast directly here, so a policy of another class throws ClassCastException
        // instead of being logged.
        contentSelect.setNoneOption(((WorkflowTypeSelectPolicy) getPolicy()).hasNoneOption());
        contentSelect.updateSelect(oc);
        // In any session mode other than 2, the select is shown but disabled.
        if(getContentSession().getMode() != 2
        		&& contentSelect.getSelect() != null) {
        	contentSelect.getSelect().setEnabled(false);
        }

    }

    /**
     * Logs the actual and expected class names and returns null when the cast fails.
     */
    protected WorkflowTypeSelectPolicy getWorkflowTypeSelectPolicy()
    {
        try {
            return (WorkflowTypeSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getFilePolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + WorkflowTypeSelectPolicy.class.getName(), cce);
            return null;
        }
    }

    public void initValueFromPolicy()
    	throws CMException
    {
        // Needs contentSelect from initSelf; a null id leaves the select at its default.
        ContentId reference = getWorkflowTypeSelectPolicy().getWorkflowTypeId();

        if (reference != null)
            contentSelect.setSelectedContentId(reference);
    }

    /**
     * Writes the selected id on every call, even when unchanged, so a cleared selection stores
     * null.
     */
    public void storeSelf()
    	throws CMException
    {
        getWorkflowTypeSelectPolicy().setWorkflowTypeId(contentSelect.getSelectedContentId());
    }

    /**
     * Rebuilds the options so the render shows the current list of workflow types.
     */
    public void preRender(OrchidContext oc)
    {
        contentSelect.updateSelect(oc);
    }

    public void localRender(OrchidContext oc)
    	throws OrchidException, IOException
    {
        contentSelect.render(oc);
    }
}
