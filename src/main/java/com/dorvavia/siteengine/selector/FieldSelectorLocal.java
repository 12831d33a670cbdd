/*
 * Lets the user choose between local policies of the top policy, listed by the parameters
 * fieldSelector.field0, fieldSelector.field1 and so on, and keyed by their relative paths. The
 * chosen path is kept in the content as the component "selected" under the policy's name. init
 * only records the policy and contents. The map and the stored selection are built on first use
 * through getSelectedField, getField or getFieldNames, with double-checked locking on the volatile
 * fieldMap. store writes the component only after setSelectedFieldName has been called.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.siteengine.util.LocalPolicyUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This <code>SelectableField</code> can handle selection between local
 * policies of the top policy.<br />
 * By setting the <i>fieldSelector.field<code><i>n</i></code></i> parameters
 * (where <i>n</i> starts at 0) to a relative path you can add to the list of
 * policies that can be selected.
 *
 */
public class FieldSelectorLocal implements FieldSelector {

    final protected static String CLASS = FieldSelectorLocal.class.getName();

    final protected static Logger logger = Logger.getLogger(CLASS);

    protected static final String SELECTED_FIELD_NAME = "selected";

    protected Policy policy;

    protected Content[] contents;

    /**
     * This map is storing all of the available constructions for a policy.
     *
     * In this class the local {@link Policy}es are being stored in a map
     * keyed by their relative path.
     *
     */
    protected volatile Map fieldMap;

    protected String selectedFieldName;

    private boolean selectedFieldNameChanged;

    public void init(Policy policy, Content[] contents) throws CMException {
        this.policy = policy;
        this.contents = contents;
    }

    protected void initializeSelectedFieldName(Policy policy)
            throws CMException {
        selectedFieldName =
            policy.getContent().getComponent(policy.getPolicyName(),
                SELECTED_FIELD_NAME);
        // A stored path that is no longer configured is dropped. With "body" stored and only
        // fieldSelector.field0 = "lead" resolving, the selection becomes "lead".
        if (selectedFieldName != null && fieldMap.get(selectedFieldName) == null) {
            selectedFieldName = null;
        }
        if (selectedFieldName == null) {
            setDefaultFieldName();
        }
    }

    private void setDefaultFieldName() {
        if (!fieldMap.keySet().isEmpty()) {
            selectedFieldName = (String) fieldMap.keySet().iterator().next();
        } else {
            selectedFieldName = null;
        }
    }

    public Policy getSelectedField() throws CMException {
        initFieldMapIfNeeded();
        return getPolicyByFieldName(selectedFieldName);
    }

    public Policy getField(String fieldName) throws CMException {
        return getPolicyByFieldName(fieldName);
    }

    /**
     * Returns null rather than an empty collection when building the map fails.
     */
    public Collection getFieldNames() {
        try {
            return Collections.unmodifiableCollection(getFieldMap().keySet());
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to get field map.", e);
            return null;
        }
    }

    /**
     * The name is not checked against the map. If the map has not been built yet, building it
     * later replaces this name with the stored one while the changed flag stays set.
     */
    public void setSelectedFieldName(String selectedFieldName) {
        selectedFieldNameChanged = true;

        this.selectedFieldName = selectedFieldName;
    }

    /**
     * Returns null until the map has been built, since only map building loads the stored name.
     */
    public String getSelectedFieldName() {
        return selectedFieldName;
    }

    public void store() throws CMException {
        if (selectedFieldNameChanged) {
            // Passes the name through even when the selection was changed to null.
            policy.getContent().setComponent(policy.getPolicyName(),
                SELECTED_FIELD_NAME, selectedFieldName);
        }
    }

    protected Policy getPolicyByFieldName(String fieldName) throws CMException {
        // This class keeps all the fields in a String => Policy map.
        return (Policy) getFieldMap().get(fieldName);
    }

    private Map getFieldMap() throws CMException {
        initFieldMapIfNeeded();
        return fieldMap;
    }

    private void initFieldMapIfNeeded() throws CMException {
        if (fieldMap == null) {
            synchronized(this) {
                if (fieldMap == null) {
                    initFieldMap();
                }
            }
        }
    }

    private void initFieldMap() throws CMException {
        fieldMap = new LinkedHashMap();
        String fieldPrefix = "fieldSelector.field";
        String relativePath;
        Policy topPolicy = PolicyUtil.getTopPolicy(policy);

        // Indices are read up to the first missing parameter, so with field0, field1 and field3
        // set, reading stops after field1. Paths that resolve to no local policy are skipped
        // without ending the loop.
        for (int i = 0; null != (relativePath = PolicyUtil.getParameter(
                fieldPrefix + i, policy)); i++) {

            Policy localPolicy =
                LocalPolicyUtil.getLocalPolicy(topPolicy, policy, relativePath);
            if (localPolicy != null) {
                fieldMap.put(relativePath, localPolicy);
            }
        }
        // Runs after the loop because the stored name is checked against the finished map.
        initializeSelectedFieldName(policy);
    }

    public boolean isSelectedFieldNameChanged() {
        return selectedFieldNameChanged;
    }
}
