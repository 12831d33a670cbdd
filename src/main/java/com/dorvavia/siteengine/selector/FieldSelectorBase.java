/*
 * Keeps the policies a selectable field can choose between in fieldMap, keyed by content id
 * strings. The chosen key is stored as a content reference named "selected" on the owning policy.
 * init fills the map from the content list of the "fieldSelector.templateRoot" content, then reads
 * the stored reference and makes sure its policy is in the map. getSelectedField turns the name
 * into a Policy through getPolicyByFieldName, which subclasses override, and caches it until
 * setSelectedFieldName clears it. store writes the reference only after such a change.
 */
package com.dorvavia.siteengine.selector;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public class FieldSelectorBase implements FieldSelector {
    protected static final String SELECTED_FIELD_NAME = "selected";

    private static final String TEMPLATE_ROOT = "fieldSelector.templateRoot";

    private static final String TRAVERSE_DEPARTMENT =
        "fieldSelector.traverseDepartments";

    /**
     * The owning policy set by init; every later lookup of the CM server, the parameters and the
     * stored reference goes through it.
     */
    protected Policy policy;

    final protected static String CLASS = FieldSelectorBase.class.getName();

    final protected static Logger logger = Logger.getLogger(CLASS);

    protected Content[] contents;

    /**
     * This map is storing all of the available constructions for a policy.
     *
     * In this class the policies are stored.
     *
     * The map may have different meaning in the subclasses, but it's always
     * containing the things a <code>{@link SelectableFieldPolicy}</code> can
     * select between.
     *
     */
    protected Map fieldMap;

    protected String selectedFieldName;

    /**
     * Set to true only by setSelectedFieldName; init resets it, so store writes nothing unless the
     * selection changed after init.
     */
    private boolean selectedFieldNameChanged;

    /**
     * Cache of the resolved selected policy. It is volatile so that the unsynchronized null check
     * in getSelectedField sees the value set inside initSelectedPolicy.
     */
    private volatile Policy selectedField;

    public void init(Policy policy, Content[] contents) throws CMException {
        this.policy = policy;
        this.contents = contents;

        // initFields must run before initializeSelectedFieldName, because the latter looks the
        // stored name up in fieldMap and may add to it.
        initFields(policy);
        selectedFieldNameChanged = false;
        initializeSelectedFieldName(policy);
        
    }

    protected void initFields(Policy policy) throws CMException {
        fieldMap = new LinkedHashMap();

        ContentId templateRootContent =
            PolicyUtil.getIdParameter(TEMPLATE_ROOT, policy);

        boolean traverseDepartments =
            PolicyUtil.getParameterAsBoolean(TRAVERSE_DEPARTMENT, false,
                policy);

        if (templateRootContent != null) {
            initFieldsFromDepartment(templateRootContent, traverseDepartments);
        }

    }

    protected void initializeSelectedFieldName(Policy policy)
            throws CMException {
        // get the stored reference
        ContentId contentId = policy.getContentReference(SELECTED_FIELD_NAME);
        if (contentId != null) {
            selectedFieldName = contentId.getContentId().getContentIdString();
        }

        if (selectedFieldName != null) {
            // Make sure the selected policy is present in the field map.
            Policy selectFieldPolicy = null;

            selectFieldPolicy = getStoredField(selectedFieldName);
            
            // A stored reference outside the template root is fetched and appended to the end of
            // the map, so the saved choice stays selectable.
            if (selectFieldPolicy == null) {
                selectFieldPolicy = policy.getCMServer().getPolicy(contentId);
                fieldMap.put(selectedFieldName, selectFieldPolicy);
            }
        }
            
        // The default selection is done in getSelectedFieldName
    }
    
    protected Policy getStoredField(String field) {
        return (Policy) fieldMap.get(field);
    }

    protected void initFieldsFromDepartment(ContentId definingContent,
                                            boolean traverseDepartment)
            throws CMException {

        PolicyCMServer cmServer = policy.getCMServer();
        // Referenced ids are compared by major with the Department major. With traversal on, a
        // list [A, D], where Department D lists [B, C], yields keys A, B, C in that order; with it
        // off, the keys are A and D.
        int departmentMajor = cmServer.getMajorByName("Department");
        ContentRead defContent = cmServer.getContent(definingContent);

        // Content list field
        ContentList contentList = defContent.getContentList();
        // A null or empty list adds nothing. A repeated id overwrites its value but keeps its
        // first position, as LinkedHashMap does.
        if (contentList != null && contentList.size() > 0) {
            for (int i = 0; i < contentList.size(); i++) {
                ContentReference cr = contentList.getEntry(i);

                ContentId contentId = cr.getReferredContentId();

                if (traverseDepartment
                    && contentId.getMajor() == departmentMajor) {
                    initFieldsFromDepartment(contentId, traverseDepartment);
                } else {
                    Policy foreignPolicy = cmServer.getPolicy(contentId);
                    fieldMap.put(contentId.getContentId().getContentIdString(),
                        foreignPolicy);
                }
            }
        }
    }

    public Policy getSelectedField() throws CMException {
        if (selectedField == null) {
            initSelectedPolicy();
        }
        
        return selectedField;
    }
    
    /**
     * Synchronized and re-checking null, so concurrent callers resolve and post-initialize one
     * selection only once. A name with no matching policy leaves the cache null, and the next call
     * tries again.
     */
    private synchronized void initSelectedPolicy() throws CMException {
        if (selectedField == null) {

            String selectedFieldName = getSelectedFieldName();
            
            if (selectedFieldName != null) {
                selectedField = getPolicyByFieldName(selectedFieldName);
            }
            
            if (selectedField != null) {
                postInitSelectedPolicy(selectedField);
            }
        }
    }

    protected void postInitSelectedPolicy(Policy selectedPolicy)
            throws CMException {
    }

    public Policy getField(String fieldName) throws CMException {
        return getPolicyByFieldName(fieldName);
    }

    /**
     * A read-only view in map insertion order, which is also the order subclasses use to pick a
     * default.
     */
    public Collection getFieldNames() {
        return Collections.unmodifiableCollection(fieldMap.keySet());
    }

    public void setSelectedFieldName(String selectedFieldName) {
        selectedFieldNameChanged = true;

        // Dropping the cached policy makes the next getSelectedField resolve the new name.
        selectedField = null;
        
        this.selectedFieldName = selectedFieldName;
    }

    public String getSelectedFieldName() {
        return selectedFieldName;
    }

    public void store() throws CMException {
        if (selectedFieldNameChanged) {
            String selectedFieldName = getSelectedFieldName();
            // A null or empty name writes nothing, so the content keeps whatever reference it
            // already held.
            if (selectedFieldName == null || "".equals(selectedFieldName)) {
                // No content selected. Do nothing.
            } else {
                policy.setContentReference(SELECTED_FIELD_NAME,
                    ContentIdFactory.createContentId(selectedFieldName));
            }
        }
    }

    /** 
     * Return the policy objects connected to a field
     * 
     * @param fieldName - the field name
     */
    protected Policy getPolicyByFieldName(String fieldName) throws CMException {
        // This class keeps all the fields in a String => Policy map.
        return getStoredField(fieldName);
    }

}
