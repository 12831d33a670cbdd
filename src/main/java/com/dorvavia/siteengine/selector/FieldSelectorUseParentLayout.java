/*
 * Makes a field selector borrow its field list from a selector on a parent content. The parent is
 * the security parent of the top policy, and the parameter fieldSelector.parentChildPolicyName
 * names the child policy to read there. When that child exists, its field selector's map is
 * reused; otherwise the field list is empty. The selected name falls back to that parent selector
 * when none is set locally.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;

import java.util.HashMap;
import java.util.logging.Logger;

public class FieldSelectorUseParentLayout extends FieldSelectorLayout implements FieldSelector {

    private static final Logger logger = LogUtil.getLog(FieldSelectorUseParentLayout.class);

    private FieldSelectorInputTemplate sourceFieldSelectorLayout;

    @Override
    protected void initFields(Policy policy) throws CMException {
        String parentChildPolicyName = PolicyUtil.getParameter("fieldSelector.parentChildPolicyName", policy.getPolicyName(), policy);

        Policy parentPolicy = getParentPolicy(policy);
        SelectableFieldPolicy selectableFieldPolicy = (SelectableFieldPolicy) parentPolicy.getChildPolicy(parentChildPolicyName);
        if (selectableFieldPolicy != null) {
            sourceFieldSelectorLayout = (FieldSelectorInputTemplate) selectableFieldPolicy.getFieldSelector();
            // Shares the very map object of the parent selector rather than a copy, so a change
            // through either selector is seen by the other.
            fieldMap = sourceFieldSelectorLayout.fieldMap;
        } else {
            // Without a matching child on the parent, this layout offers no fields.
            fieldMap = new HashMap();
        }
    }

    private Policy getParentPolicy(Policy policy) throws CMException {
        Policy topPolicy = PolicyUtil.getTopPolicy(policy);
        ContentId parentContentId = ((ContentPolicy) topPolicy).getSecurityParentId();

        return PolicyCMServerVersionUtil.getPolicy(policy.getCMServer(), parentContentId);
    }

    @Override
    public String getSelectedFieldName() {
        // if this is null, we get the one from parent layout policy
        if (selectedFieldName == null && sourceFieldSelectorLayout != null) {
            return sourceFieldSelectorLayout.getSelectedFieldName();
        }

        return selectedFieldName;
    }

}
