package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.filter.state.DeleteState;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;

@PublicApi
public class ODeleteStatePolicyWidget extends OFieldPolicyWidget implements Editor, Viewer
{
    private static final long serialVersionUID = 1L;

    private DeleteState deleteState = new DeleteState();
    private Policy parentPolicy;
    private OCheckbox checkbox;
    private boolean deleteStateRead;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // The checkbox reflects and changes the delete state of the enclosing policy, not of this
        // widget's own policy.
        PolicyWidget parentPolicyWidget = getParentPolicyWidget();

        parentPolicy = parentPolicyWidget.getPolicy();

        checkbox = new OCheckbox();
        
        // The initial state is set before the checkbox is added and initialised as a child.
        setCheckboxDeleteStateFromPolicy();

        // Only editable in edit mode (mode 2)
        if (2 != getContentSession().getMode()) {
            checkbox.setEnabled(false);
        }

        addAndInitChild(oc, checkbox);
    }

    @Override
    public void storeSelf() throws CMException {
         if (!deleteStateRead && !checkbox.isChecked()) {
             return;
         }
         setPolicyDeleteState(checkbox.isChecked());
    }

    /**
     * Each call writes a state: a checked box deletes the parent content and an unchecked box
     * undeletes it. The parent policy must also be a Content for the cast to succeed.
     */
    private void setPolicyDeleteState(boolean delete) throws CMException {
        if(delete) {
            deleteState.delete((Content)parentPolicy);
        }
        else {
            deleteState.undelete((Content)parentPolicy);
        }
    }

    private void setCheckboxDeleteStateFromPolicy() {
        boolean deleted = false;
        
        // If the state cannot be read, the box shows unchecked, and a later store with the box
        // left unchecked writes no state.
        try {
            deleted = deleteState.isDeleted((ContentRead)parentPolicy);
            deleteStateRead = true;
        } 
        catch (CMException e) {
            logger.log(Level.WARNING, "Unable to read DeleteState for " + parentPolicy, e);
        }
        
        checkbox.setChecked(deleted);
    }

}
