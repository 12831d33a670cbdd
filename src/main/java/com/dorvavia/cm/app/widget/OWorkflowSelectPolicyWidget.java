/*
 * Lets an editor pick a workflow for a WorkflowSelectPolicy from a select that lists contents of
 * type "Workflow" by versioned id. initSelf builds the select, initValueFromPolicy preselects the
 * stored id, and storeSelf writes back through setWorkflowIdOnCommit only when the choice changed.
 * preRender refreshes the options before localRender draws the select.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentTypeListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentSelect;
import com.dorvavia.cm.app.policy.WorkflowSelectPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OWorkflowSelectPolicyWidget extends OFieldPolicyWidget
	implements Editor, Viewer
{
    protected static final String CLASS = OWorkflowSelectPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Workflow select.
     */
    private OContentSelect contentSelect;

    public void initSelf(OrchidContext oc)
    	throws OrchidException
    {
        contentSelect = new OContentSelect();
        // Versioned selection makes getSelectedContentId return the versioned id that storeSelf
        // casts to VersionedContentId.
        contentSelect.setVersionedSelect(true);
        ContentListModel model = new ContentTypeListModel("Workflow");
        model.init(oc);
        contentSelect.setModel(model);
        // The select is added and initialized before its none option is set and its options are
        // built.
        addAndInitChild(oc, contentSelect);
        contentSelect.setNoneOption(getWorkflowSelectPolicy().hasNoneOption());
        contentSelect.updateSelect(oc);

        // In any session mode other than 2, the select is shown but disabled, so the value cannot
        // be changed there.
        if(getContentSession().getMode() != 2
        		&& contentSelect.getSelect() != null) {
        	contentSelect.getSelect().setEnabled(false);
        }
    }

    protected WorkflowSelectPolicy getWorkflowSelectPolicy()
    {
        try {
            return (WorkflowSelectPolicy) getPolicy();
        } catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getWorkflowSelectPolicy", "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + WorkflowSelectPolicy.class.getName(), cce);
            return null;
        }
    }

    /**
     * Needs contentSelect from initSelf. A null id leaves the select at its default.
     */
    public void initValueFromPolicy()
    	throws CMException
    {
        VersionedContentId workflowId = getWorkflowSelectPolicy().getWorkflowId();

        if (workflowId != null)
            contentSelect.setSelectedContentId(workflowId);
    }

    /**
     * There are three cases. A non-null selection that differs from the stored id is written. A
     * cleared selection with a stored id writes null. Otherwise nothing is written; for example,
     * stored A with selected A makes no call.
     */
    public void storeSelf()
    	throws CMException
    {
        VersionedContentId workflowId = getWorkflowSelectPolicy().getWorkflowId();

        if (contentSelect.getSelectedContentId() != null && (workflowId == null || !workflowId.equals(contentSelect.getSelectedContentId())))
            getWorkflowSelectPolicy().setWorkflowIdOnCommit((VersionedContentId) contentSelect.getSelectedContentId());
        else if(workflowId != null && contentSelect.getSelectedContentId() == null) {
            getWorkflowSelectPolicy().setWorkflowIdOnCommit(null);
        }

        // else the selected workflow is unchanged - no store is neccessary
    }

    public OContentSelect getContentSelect()
    {
        return contentSelect;
    }

    public void preRender(OrchidContext oc)
    	throws OrchidException
    {
        contentSelect.updateSelect(oc);
    }

    public void localRender(OrchidContext oc)
    	throws OrchidException, IOException
    {
        contentSelect.render(oc);
    }
}
