/*
 * Holds the chosen input template id for one quick-create entry, read from the selectedValue
 * component at init and written back before commit.
 */
package com.dorvavia.cm.app.quickcreator.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;

public class QuickCreatorInputTemplateSelectPolicy extends ContentPolicy {
    private String selectedValue = null;

    @Override
    protected void initSelf() {
        try {
            selectedValue = getComponent("selectedValue");
        } catch (CMException e) {
            // initSelf declares no checked exceptions, so a CM failure is rethrown wrapped as
            // CMRuntimeException.
            throw new CMRuntimeException(e);
        }
    }

    @Override
    public void preCommit() throws CMException {
        super.preCommit();
        // A null selection is not written, so whatever value is already stored stays in place.
        if (selectedValue != null) {
            setComponent("selectedValue", selectedValue);
        }
    }

    public void setSelectedValue(String value) {
        selectedValue = value;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public QuickCreatorPreferencesPolicy getPreferences() throws CMException {
        // Returns the nearest preferences ancestor, or throws CMException when the walk reaches
        // the top without one.
        Policy parentPolicy = getParentPolicy();
        while (parentPolicy != null) {
            if (parentPolicy instanceof QuickCreatorPreferencesPolicy) {
                return (QuickCreatorPreferencesPolicy) parentPolicy;
            } else {
                parentPolicy = parentPolicy.getParentPolicy();
            }
        }

        throw new CMException("QuckCreatorPreferencesPolicy not found in parent three");
    }
}
