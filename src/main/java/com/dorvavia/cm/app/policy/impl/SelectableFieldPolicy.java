/*
 * Exposes one chosen sub-field of a policy under the fixed child name "selected" and delegates the
 * choice to a pluggable FieldSelector. initSelf takes the selector from the "fieldSelectorClass"
 * parameter or falls back to the inner SubFieldSelector, then initialises it with this policy and
 * its contents. getChildPolicy rewrites the "selected" entry in the child map on each call.
 * initChildPolicies publishes either no child names or just "selected", depending on whether a
 * selection exists. getModel passes the selection to the model layer, and the creation hooks set
 * marker components that preCommitSelf nulls again.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.FieldSelector;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.ModelPolicy;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.InputTemplateDescription;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelWrite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SelectableFieldPolicy extends PolicyImplBase implements ModelPolicy {

    /**
     * Marker component names: postCreateSelf and postCreateNewVersionSelf set them to "true",
     * preCommitSelf sets both to null, and the static shouldCall helpers report whether one is
     * non-null on a given policy.
     */
    protected final static String TEMP_CALL_POST_CREATE = "_callPostCreate";
    protected final static String TEMP_CALL_POST_CREATE_NEW_VERSION = "_callPostCreateNewVersion";

    private final static String DEFAULT_FIELD_SELECTOR_CLASS = SubFieldSelector.class.getName();

    protected final static String CLASS = SelectableFieldPolicy.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);
    
    private FieldSelector fieldSelector;
    
    /**
     * Shared by all instances and assigned as childPolicyNames when nothing is selected, so it
     * must stay empty; adding to it through one policy would change the names of every other.
     */
    private static ArrayList staticEmptyChildPolicyNames = new ArrayList();
    
    private static ArrayList staticChildPolicyNames = null; 
    
    static {
        // Filled once at class load with the single name "selected", the same key getChildPolicy
        // writes; SubFieldSelector.getFieldNames returns this very list.
        staticChildPolicyNames = new ArrayList();
        staticChildPolicyNames.add("selected");
    }

    
    @Override
	protected void initSelf() {
        super.initSelf();

        // A configured class takes precedence; without the parameter, a selector already set
        // through setFieldSelector is kept.
        String fieldSelectorClass = PolicyUtil.getParameter("fieldSelectorClass", this);
        
        if (fieldSelectorClass != null) {
            
            fieldSelector = loadFieldSelectorClass(fieldSelectorClass);
            
        }
        
        // Reached when loading returned null or nothing was set, so a selector is present after
        // this step.
        if (fieldSelector == null) {
            
            fieldSelector = new SubFieldSelector();
        }
  
        try {
            
            // A failing init is only logged; the selector stays in place even though its init did
            // not complete.
            fieldSelector.init(this, getContents());
        } catch (CMException e) {
            
            logger.logp(Level.WARNING, CLASS, "initSelf", 
                    "Unable to initialize field selector", e);
        }
    }

    private FieldSelector loadFieldSelectorClass(String fieldSelectorClassName) {
        
        try {
            
            // Loaded through Class.forName and built with its no-argument constructor, so a
            // configured class needs one; each caught failure is logged and leads to null, letting
            // initSelf fall back.
            Class fieldSelectorClass = Class.forName(fieldSelectorClassName);
            
            return (FieldSelector)fieldSelectorClass.newInstance();
            
        } catch (LinkageError e) {
            
            logger.logp(Level.WARNING, CLASS, "loadFieldSelector", 
                    "Unable to load field selector class.", e);
            
        } catch (ClassNotFoundException e) {
            
            logger.logp(Level.WARNING, CLASS, "loadFieldSelector", 
                    "Unable to load field selector class.", e);
            
        } catch (IllegalAccessException e) {
            
            logger.logp(Level.WARNING, CLASS, "loadFieldSelector", 
                    "Unable to load field selector class.", e);

        } catch (InstantiationException e) {
            
            logger.logp(Level.WARNING, CLASS, "loadFieldSelector", 
                    "Unable to load field selector class.", e);
            
        } catch (SecurityException e) {

            logger.logp(Level.WARNING, CLASS, "loadFieldSelector", 
                    "Unable to load field selector class.", e);
        
        } catch (ClassCastException e) {
            
            logger.logp(Level.WARNING, CLASS, "loadFieldSelector", 
                    "Unable to load field selector class.", e);
        }
        
        return null;
    }

    
    public Policy getSelectedSubField() throws CMException {
        
        // With SubFieldSelector this is null when the selected name has no entry in the child map.
        return fieldSelector.getSelectedField();
    }
    
    public FieldSelector getFieldSelector() {
        
        return fieldSelector;
    }

    protected void setFieldSelector(FieldSelector fieldSelector) {
        
        this.fieldSelector = fieldSelector;
    }
    
    /**
     * Selects a field among the child policies of the enclosing policy by name.
     */
    public class SubFieldSelector implements FieldSelector {
        
        /** name of the currently selected field */
        private String selectedFieldName;

        /**
         * Stored by init and returned by getPolicy; field lookup does not use it but reads the
         * enclosing policy's child map.
         */
        private Policy policy;
        
        @Override
        public void init(Policy policy, Content[] contents) throws CMException {
            
            this.policy = policy;
        }
        
        /**
         * Fetches the field with the given name. Sometimes, a field with the 
         * specified name does not exist in the policy. Therefore, this method  
         * can return <code>null</code>
         */
        @Override
        public Policy getField(String fieldName) throws CMException {
            
            // Reads the enclosing instance's childPolicies map directly, so results depend on what
            // getChildPolicy and the base class have put there.
            return (Policy)childPolicies.get(fieldName);
        }
        
        @Override
        public Collection getFieldNames() {
            
            // The one-element list ["selected"], whichever field is actually selected.
            return staticChildPolicyNames;
        }

        @Override
        public Policy getSelectedField() throws CMException {
            
            // Looks up the stored name in the child map; with no name set, null is passed to
            // getField.
            return getField(getSelectedFieldName());
        }
        
        @Override
        public String getSelectedFieldName() {
            
            return selectedFieldName;
        }
        
        @Override
        public void setSelectedFieldName(String fieldName) {
            
            selectedFieldName = fieldName;
        }
        
        /** Just added to implement the interface */
        @Override
        public void store() {
        }
        
        public Policy getPolicy() {
            return policy;
        }
    }
    
	//_______ MVC Support __________
	
    public static ModelType getModelType(PolicyCMServerModelDomain domain, InputTemplateDescription inputTemplate) {
        // The type is named after the field's own input template when the description is a
        // FieldDescription naming one, otherwise after the description itself.
        String name = inputTemplate.getName();
        
        if (inputTemplate instanceof FieldDescription && ((FieldDescription) inputTemplate).getInputTemplate() != null) {
            name = ((FieldDescription) inputTemplate).getInputTemplate();
        }
        
        ModelTypeCompound modelType = new ModelTypeCompound(domain, name);
        
        // Two attributes: the selected field's model under "selected" and its name as a String
        // under "selectedName".
        modelType.addAttribute("selected", "?");

        modelType.addAttribute("selectedName", String.class.getName());

        return modelType;
    }
    
    @Override
    public Model getModel(PolicyCMServerModelDomain domain,
			ModelType modelType, ModelWrite globalModel,
			PolicyCMServerModelDomain.ModelBuilderState modelBuilderState)
            throws CMException {
        ModelStoreInMap ms = new ModelStoreInMap();
        Policy selectedField = getSelectedSubField();
        
        ModelBase model = new ModelBase(domain, modelType, ms);
               
        // Without a selection both attributes are left unset, so callers get a model with no
        // values rather than null.
        if (selectedField != null) {
            Model selectedFieldModel = domain.getModel(selectedField);
            
            model.setAttribute("selected", selectedFieldModel);
            model.setAttribute("selectedName", fieldSelector.getSelectedFieldName());
        }
        
        return model;
    }
    
    //_______ End of MVC Support _______

    @Override
	protected synchronized void initChildPolicies() throws CMException {
        // Computed once per instance: the first call fixes the names from whether a selection
        // exists at that moment, and later selection changes do not update the list.
        if (childPolicyNames == null) {
            if (getSelectedSubField() == null) {
                childPolicyNames = staticEmptyChildPolicyNames;
            } else {
                childPolicyNames = staticChildPolicyNames;
            }
        }
    }
    
    @Override
	public Policy getChildPolicy(String policyName) throws CMException {
        // The map may not exist yet on first access; the "selected" entry is then overwritten on
        // every call so the base class resolves names against the current selection.
        if (childPolicies == null) {
            childPolicies = new HashMap();
        }
        
        childPolicies.put("selected", getSelectedSubField());
        
        return super.getChildPolicy(policyName);
    }

    @Override
	public void postCreateSelf()
            throws CMException
    {
        super.postCreateSelf();
        setComponent(TEMP_CALL_POST_CREATE, "true");
    }

    @Override
	public void postCreateNewVersionSelf()
            throws CMException
    {
        super.postCreateNewVersionSelf();
        setComponent(TEMP_CALL_POST_CREATE_NEW_VERSION, "true");
    }

    public static boolean shouldCallPostCreate(Policy policy)
            throws CMException
    {
        return (policy.getComponent(TEMP_CALL_POST_CREATE) != null);
    }

    public static boolean shouldCallPostCreateNewVersion(Policy policy)
            throws CMException
    {
        return (policy.getComponent(TEMP_CALL_POST_CREATE_NEW_VERSION) != null);
    }
    
    @Override
    public void preCommitSelf()
        throws CMException
    {
        setComponent(TEMP_CALL_POST_CREATE, null);
        setComponent(TEMP_CALL_POST_CREATE_NEW_VERSION, null);
    }

}
