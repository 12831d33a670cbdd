/*
 * Root model of a whole input template: its policy, per-context editors and viewers, named content
 * lists, output templates per mode, a type, localization settings and the top-level component
 * tree. It keeps its own child list and localization set rather than using a component's, and
 * getFieldDescriptions flattens the tree in the same way InputTemplateComponent does. copy
 * duplicates every map entry and child through its own copy method and then passes the new model
 * to InputTemplateBase.copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.InputTemplateDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InputTemplateModel extends InputTemplateBase implements
        InputTemplateDescription, InputTemplateComponentParent
{
    private PolicyModel policy;

    private Map<String, EditorModel> editors = new LinkedHashMap<String, EditorModel>();

    private Map<String, ViewerModel> viewers = new LinkedHashMap<String, ViewerModel>();

    /**
     * Keyed by content list name; the LinkedHashMap keeps insertion order.
     */
    private Map<String, ContentListModel> contentLists = new LinkedHashMap<String, ContentListModel>();

    private String type;

    private List<InputTemplateComponent> childElements = new ArrayList<InputTemplateComponent>();

    /**
     * Output template id lists keyed by mode.
     */
    private Map<String, OutputTemplatesModel> outputTemplates = new LinkedHashMap<String, OutputTemplatesModel>();

    private Set<String> localizationDimensions = new LinkedHashSet<String>();

    private String localizationType;

    public InputTemplateModel copy()
    {
        InputTemplateModel itm = new InputTemplateModel();

        if (this.policy != null) {
            itm.policy = (PolicyModel) this.policy.copy();
        }

        // Each map is rebuilt keyed by the value's own context name, list name or mode, not its
        // original key. An entry stored under another key moves to that name, and two values with
        // the same name collapse into the later one.
        for (EditorModel em : editors.values()) {
            itm.editors.put(em.getContextName(), em.copy());
        }

        for (ViewerModel vm : viewers.values()) {
            itm.viewers.put(vm.getContextName(), vm.copy());
        }

        for (ContentListModel clm : contentLists.values()) {
            itm.contentLists.put(clm.getName(), clm.copy());
        }

        // Children are copied recursively, giving the copy its own component tree.
        for (InputTemplateComponent child : childElements) {
            itm.childElements.add(child.copy());
        }

        for (OutputTemplatesModel otm : outputTemplates.values()) {
            itm.outputTemplates.put(otm.getMode(), otm.copy());
        }

        itm.type = this.type;

        // The localization set is shared, so a change made through either model shows in both.
        itm.localizationDimensions = this.localizationDimensions;

        itm.localizationType = this.localizationType;

        // Fills in the InputTemplateBase data on the same new instance.
        super.copyData(itm);

        return itm;
    }

    public PolicyModel getPolicy()
    {
        return policy;
    }

    public void setPolicy(PolicyModel policy)
    {
        this.policy = policy;
    }

    public String getPolicyClassName()
    {
        if (getPolicy() != null) {
            return getPolicy().getPolicyClass();
        }

        return null;
    }

    public List<InputTemplateComponent> getChildElements()
    {
        return childElements;
    }

    public void addChildElement(InputTemplateComponent childElement)
    {
        childElements.add(childElement);
    }

    public FieldDescription[] getFieldDescriptions()
    {
        ArrayList<FieldDescription> fieldDescriptions = new ArrayList<FieldDescription>();

        for (int i = 0; i < getChildElements().size(); i++) {
            InputTemplateComponent itc = getChildElements().get(i);

            // Fields are taken as they are, and any other component, such as a layout, is searched
            // for the fields inside it, so fields nested only in layouts still appear at top
            // level.
            if (itc instanceof FieldDescription) {
                fieldDescriptions.add((FieldDescription) itc);
            }
            else if (itc instanceof InputTemplateComponent) {
                FieldDescription[] descs = itc.getFieldDescriptions();

                for (int j = 0; j < descs.length; j++) {
                    fieldDescriptions.add(descs[j]);
                }
            }
        }

        return fieldDescriptions.toArray(new FieldDescription[fieldDescriptions.size()]);
    }

    public Map<String, ContentListModel> getContentLists()
    {
        return contentLists;
    }

    public Map<String, EditorModel> getEditors()
    {
        return editors;
    }

    public Map<String, ViewerModel> getViewers()
    {
        return viewers;
    }

    public Map<String, OutputTemplatesModel> getOutputTemplates()
    {
        return outputTemplates;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * @return All localization type ids declared in this template model.
     */
    public Set<String> getLocalizationDimensions()
    {
        return localizationDimensions;
    }

    public String getLocalizationType() {
        return localizationType;
    }

    public void setLocalizationType(String localizationType) {
        this.localizationType = localizationType;
    }
}
