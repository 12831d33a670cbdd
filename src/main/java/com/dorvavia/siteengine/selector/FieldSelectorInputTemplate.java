/*
 * Treats each fieldMap value as an InputTemplate and builds the selected field's policy on demand
 * from the owning policy's content with that template, named "<policyName>/selected". When no name
 * is selected, the first map key becomes the default through setSelectedFieldName, which also
 * marks it changed so a later store persists it. After the selected policy is built, postCreate or
 * postCreateNewVersion runs, as SelectableFieldPolicy decides.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServerBase;

import java.util.Iterator;

public class FieldSelectorInputTemplate extends FieldSelectorBase {

    public String getSelectedFieldName() {
        String selectedFieldName = super.getSelectedFieldName();

        if (selectedFieldName == null) {
            Iterator iter = fieldMap.keySet().iterator();
            if (iter.hasNext()) {
                selectedFieldName = (String) iter.next();
            } else {
                selectedFieldName = null;
            }

            setSelectedFieldName(selectedFieldName);
        }

        return selectedFieldName;
    }

    /**
     * Each call builds and initializes a new child policy, so only getSelectedField's cache reuses
     * one; a name not in the map gives null.
     */
    protected Policy getPolicyByFieldName(String fieldName) throws CMException {
        InputTemplate inputTemplate =
            (InputTemplate) getStoredField(fieldName);

        if (inputTemplate != null) {
            Content[] content = { policy.getContent() };

            Policy childPolicy =
                ((PolicyCMServerBase) policy.getCMServer()).getPolicyFor(
                    content, inputTemplate, false);

            childPolicy.init(policy.getPolicyName() + "/"
                + SELECTED_FIELD_NAME, content, inputTemplate, policy, policy
                .getCMServer());

            return childPolicy;
        } else {
            return null;
        }
    }

    @Override
    protected void postInitSelectedPolicy(Policy selectedPolicy)
            throws CMException {
        if (SelectableFieldPolicy.shouldCallPostCreate(policy)) {
            selectedPolicy.postCreate();
        } else if (SelectableFieldPolicy.shouldCallPostCreateNewVersion(policy)) {
            selectedPolicy.postCreateNewVersion();
        }
    }
}
