/*
 * Offers the child policies of one policy as selectable fields and keeps the chosen field name in
 * that policy's content. init must run first. It fills a name-to-policy map in child order and
 * reads the stored selection; getField and getSelectedField then look policies up in that map.
 * setSelectedFieldName marks the selection as changed, and store writes it back to the content
 * component only when that mark is set.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Used for FieldSelectorPolicy in a child part of an input template. 
 * This means that the field names array can be changed in the input
 * template and new fields will automatically appear in the field
 * selector widget.
 */
public class FieldSelectorSubField implements FieldSelector {
    /**
     * Component name, under the policy's own name group, where the selection is kept; reading and
     * writing both use it.
     */
    protected static final String SELECTED_FIELD_NAME = "selected";

    protected final static String CLASS = FieldSelectorSubField.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    protected Policy policy;
    protected Content[] contents;
    protected Map fieldMap;
    protected String selectedFieldName;
    private boolean selectedFieldNameChanged;

    public void init(Policy policy, Content[] contents) throws CMException {
        this.policy = policy;
        this.contents = contents;

        // LinkedHashMap keeps the order from getChildPolicyNames, so getFieldNames lists fields in
        // that order; a repeated name would replace the earlier policy under that key.
        this.fieldMap = new LinkedHashMap();

        List childPolicyNames = policy.getChildPolicyNames();

        for (Iterator iter = childPolicyNames.iterator(); iter.hasNext();) {
            String childPolicyName = (String) iter.next();
            Policy childPolicy = policy.getChildPolicy(childPolicyName);
            fieldMap.put(childPolicyName, childPolicy);
        }

        initializeSelectedFieldName(policy);
    }

    protected void initializeSelectedFieldName(Policy policy)
            throws CMException {
        selectedFieldName = policy.getContent().getComponent(policy.getPolicyName(), SELECTED_FIELD_NAME);
    }

    public Policy getSelectedField() throws CMException {
        return getPolicyByFieldName(getSelectedFieldName());
    }

    public Policy getField(String fieldName) throws CMException {
        return getPolicyByFieldName(fieldName);
    }

    public Collection getFieldNames() {
        return Collections.unmodifiableCollection(fieldMap.keySet());
    }

    /**
     * Only changes the value in memory; it reaches the content when store is called.
     */
    public void setSelectedFieldName(String selectedFieldName) {
        selectedFieldNameChanged = true;
        this.selectedFieldName = selectedFieldName;
    }

    public String getSelectedFieldName() {
        return selectedFieldName;
    }

    public void store() throws CMException {
        if (selectedFieldNameChanged) {
            policy.getContent().setComponent(policy.getPolicyName(), 
                                             SELECTED_FIELD_NAME, 
                                             selectedFieldName);
        }
    }

    protected Policy getPolicyByFieldName(String fieldName) throws CMException {
        // Returns null for any name that was not among the child policy names at init.
        return (Policy) fieldMap.get(fieldName);
    }

    public boolean isSelectedFieldNameChanged() {
        return selectedFieldNameChanged;
    }

}
