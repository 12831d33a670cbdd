/*
 * Keeps a user's quick-create entries as duplicator elements, each with an inputtemplate selector,
 * an inputtarget tree selector and a customLabel field. initializeDefaultOptions adds one element
 * per given item with only its template preselected. getQuickCreatorConfiguration reads the
 * elements back into items by matching each selected template against the items available from the
 * enclosing preferences policy, dropping elements whose selection matches none.
 */
package com.dorvavia.cm.app.quickcreator.policy;

import com.dorvavia.cm.app.policy.ContentTreeSelectPolicy;
import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.quickcreator.QuickCreatorConfigurationItem;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;

import java.util.ArrayList;
import java.util.List;

public class QuickCreatorDuplicatorPolicy extends DuplicatorPolicy {

    @Override
    protected void initSelf() {
        super.initSelf();
    }

    public void initializeDefaultOptions(List<QuickCreatorConfigurationItem> list) throws CMException {
        for (QuickCreatorConfigurationItem inputTemplateChoice : list) {
            // The current element count is passed as the position for the new element.
            DuplicatorElement element = addChildren(getCount());
            QuickCreatorInputTemplateSelectPolicy itSelect = (QuickCreatorInputTemplateSelectPolicy) element
                .getChildPolicy("inputtemplate");
            // Only the template id string is set here; the target and custom label are left as the
            // element has them.
            itSelect.setSelectedValue(inputTemplateChoice.getInputTemplateId().getContentIdString());
        }
    }

    public List<QuickCreatorConfigurationItem> getQuickCreatorConfiguration() throws CMException {
        List<QuickCreatorConfigurationItem> result = new ArrayList<QuickCreatorConfigurationItem>();
        for (Object element : getDuplicatorElements()) {
            DuplicatorElement duplicatorElement = (DuplicatorElement) element;
            QuickCreatorInputTemplateSelectPolicy selectPolicy = (QuickCreatorInputTemplateSelectPolicy) duplicatorElement
                .getChildPolicy("inputtemplate");

            ContentTreeSelectPolicy targetPolicy = (ContentTreeSelectPolicy) duplicatorElement.getChildPolicy("inputtarget");

            SingleValued customLabelPolicy = (SingleValued) duplicatorElement.getChildPolicy("customLabel");
            QuickCreatorConfigurationItem item = getQuickCreatorItem(selectPolicy, targetPolicy, customLabelPolicy);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    public QuickCreatorConfigurationItem getQuickCreatorItem(QuickCreatorInputTemplateSelectPolicy selectPolicy,
        ContentTreeSelectPolicy targetPolicy, SingleValued customLabelPolicy) throws CMException {
        // Scans available items in order and returns a copy for the first whose template id string
        // equals the selection; a null selection matches nothing and yields null.
        for (QuickCreatorConfigurationItem item : selectPolicy.getPreferences().getAvailableItems()) {
            if (selectPolicy.getSelectedValue() != null
                && selectPolicy.getSelectedValue().equals(item.getInputTemplateId().getContentIdString())) {
                // Name, label, template and major come from the available item, while the custom
                // label and target come from this element's own fields.
                QuickCreatorConfigurationItem foundItem = new QuickCreatorConfigurationItem(item.getName(), item.getLabel(),
                    customLabelPolicy.getValue(), item.getInputTemplateId(), targetPolicy.getReference(), item.getMajor());
                return foundItem;
            }

        }
        return null;
    }

    public QuickCreatorPreferencesPolicy getPreferences() throws CMException {
        Policy parentPolicy = getParentPolicy();
        // Walks up the parents until a preferences policy appears; reaching the top without one
        // throws CMException.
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
