/*
 * Lets the user pick one child field by name, stored in the subField component, and exposes that
 * choice through the model layer. getModelType declares a compound type with an untyped selected
 * attribute and a string selectedName, which getModel then fills. When the stored name matches a
 * child policy, that child's model becomes selected. Otherwise the name is looked up as a layout,
 * and for a container layout a nested compound model is built from each child policy the layout
 * uses. With no name stored, the model comes back with neither attribute set.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.ContainerLayoutDefinition;
import com.dorvavia.cm.app.LayoutDefinition;
import com.dorvavia.cm.app.util.LayoutUtil;
import com.dorvavia.cm.client.CMException;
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
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;
import java.util.Map;

/**
 * A field where you can select of one of your subfields and edit/view it. You
 * can only select one subfield.
 * 
 */
@PublicApi
public class SelectableSubFieldPolicy extends PolicyImplBase implements
        ModelPolicy {
    public static final String CHOSEN_SUB_FIELD_COMPONENT = "subField";

    private String globalModelBuilderContext;

    @Override
    public void initSelf() {
        super.initSelf();

        globalModelBuilderContext = PolicyUtil.getParameter(
                "globalModelBuilderContext", null,
                this);
    }

    public String getSelectedSubFieldName() throws CMException {
        return getComponent(CHOSEN_SUB_FIELD_COMPONENT);
    }

    public void setSelectedSubFieldName(String childPolicyName) throws CMException {
        setComponent(CHOSEN_SUB_FIELD_COMPONENT, childPolicyName);
    }

    /**
     * Create a model type describing the model returned by this policy. You
     * may assume that the given template is the one used by this policy.
     */
    public static ModelType getModelType(
            PolicyCMServerModelDomain domain,
            InputTemplateDescription inputTemplate) {
        String name = inputTemplate.getName();
        
        // A field description that names its own input template is typed by that template's name;
        // otherwise the description's own name is used.
        if (inputTemplate instanceof FieldDescription &&
                ((FieldDescription) inputTemplate).getInputTemplate() != null) {
            name = ((FieldDescription) inputTemplate).getInputTemplate();
        }
        
        ModelTypeCompound modelType = new ModelTypeCompound(domain, name);

        // we have no static info.
        modelType.addAttribute("selected", "?");
        modelType.addAttribute("selectedName", String.class.getName());

        return modelType;
    }

    /**
     * Produce a model from the currently selected child, or from the children
     * used by the selected layout if there is no child with that name.
     */
    public Model getModel(
            PolicyCMServerModelDomain domain,
            ModelType modelType, ModelWrite globalModel, PolicyCMServerModelDomain.ModelBuilderState modelBuilderState)
            throws CMException {

        ModelStoreInMap ms = new ModelStoreInMap();
        // Each call builds a fresh map-backed model, so attributes set here never leak between
        // calls.
        ModelBase model = new ModelBase(domain, modelType, ms);

        String selectedName = getSelectedSubFieldName();

        if (selectedName != null) {
            // selectedName is set whenever a name is stored, even when no child or layout matches
            // and selected stays unset.
            model.setAttribute("selectedName", selectedName);
            
            Policy selectedField = getChildPolicy(selectedName);

            if (selectedField == null) {
                // No child with the selected name; collect the children used
                // by the selected layout instead.
                
                LayoutDefinition layoutDef = LayoutUtil.getLayout(this, null, selectedName);

                // When no layout has that name, or it is not a container layout, only selectedName
                // is set on the returned model.
                if (layoutDef != null && layoutDef instanceof ContainerLayoutDefinition) {
                    // The nested type is named "selected" and gains one attribute per child found,
                    // so its shape follows the layout rather than any static declaration.
                    ModelTypeCompound selected = new ModelTypeCompound(domain, "selected");
                
                    ModelStoreInMap store = new ModelStoreInMap();
                    ModelBase m = new ModelBase(domain, selected, store);
                
                    Map childPolicyNames = 
                        ((ContainerLayoutDefinition) layoutDef).getUsedPolicyEntries();
                    
                    Iterator childNames = childPolicyNames.keySet().iterator();
                    while (childNames.hasNext()) {
                        String name = (String) childNames.next();
                        
                        // Layout entries with no matching child policy are skipped silently, so
                        // the nested model can hold fewer attributes than the layout lists.
                        Policy child = getChildPolicy(name);
                    
                        if (child != null) {
                            Model childModel = domain.getModel(child);
                            // The child's type is added to the nested type before its model is set
                            // as the attribute value.
                            selected.addAttribute(name, childModel.getModelType());
                            m.setAttribute(name, childModel);
                        }
                    }
                
                    model.setAttribute("selected", m);
                }
            } else {
                // A matching child's model is used directly as selected, without being wrapped in
                // a nested compound.
                Model selectedFieldModel = domain.getModel(selectedField);
    
                model.setAttribute("selected", selectedFieldModel);
            }
        }

        return model;
    }
}
