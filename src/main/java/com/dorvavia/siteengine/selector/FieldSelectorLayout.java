/*
 * Adds inheritance of the selected layout to the aggregated selector. When the superclass yields
 * no name, it asks the top policy's security parent, if that is a Site or Page, for its child
 * policy with the same name and takes that field's selected name. The parent's selector runs this
 * same method, so the lookup can climb further up the tree. Any failure along the way is logged
 * and treated as nothing inherited.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.policy.impl.SelectableFieldPolicy;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.siteengine.structure.Site;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This <code>SelectableField</code> handles inheritance of layouts by
 * inheriting the layout selected on the parent site or page.
 *
 */
public class FieldSelectorLayout extends AggregatedFieldSelector {

    final protected static String CLASS = FieldSelectorLayout.class.getName();

    final protected static Logger logger = Logger.getLogger(CLASS);

    public FieldSelectorLayout() {
        super();
    }

    @Override
    public String getSelectedFieldName() {
        // The superclass already substitutes the first map key for a missing name, so the parent
        // lookup below runs only when the map is empty.
        String selectedFieldName = super.getSelectedFieldName();

        // The finally-block falls back to the first available field
        // when nothing could be inherited from the parent.

        try {
            if (selectedFieldName == null) {
                try {
                    Policy topPolicy = PolicyUtil.getTopPolicy(policy);
                    ContentId parentContentId =
                        ((ContentPolicy) topPolicy).getSecurityParentId();
                    Policy parentPolicy =
                        PolicyCMServerVersionUtil.getPolicy(policy.getCMServer(),
                            parentContentId);

                    if (parentPolicy != null
                        && (parentPolicy instanceof Site || parentPolicy instanceof Page)) {
                        SelectableFieldPolicy selectableFieldPolicyFromParentTree =
                            (SelectableFieldPolicy) parentPolicy
                                .getChildPolicy(policy.getPolicyName());

                        if (selectableFieldPolicyFromParentTree != null) {
                            selectedFieldName =
                                ((FieldSelectorLayout) selectableFieldPolicyFromParentTree
                                    .getFieldSelector())
                                    .getSelectedFieldName();
                        }
                    }
                } catch (Exception e) {
                    logger
                        .log(Level.WARNING,
                            "Error while trying to inherit the selected field name.",
                            e);

                    selectedFieldName = null;
                }
            }
        } finally {
            if (selectedFieldName == null) {
                Iterator iterator = fieldMap.keySet().iterator();
                if (iterator.hasNext()) {
                    selectedFieldName = (String) iterator.next();
                } else {
                    selectedFieldName = null;
                }
            }
            // The result, inherited or not, is written straight to the field without going through
            // setSelectedFieldName, so the cached selected policy is not cleared here.
            this.selectedFieldName = selectedFieldName;
        }

        return selectedFieldName;
    }
}
