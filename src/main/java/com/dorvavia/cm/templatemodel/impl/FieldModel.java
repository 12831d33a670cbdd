/*
 * Model of one field in an input template: a required flag, external id, policy, per-context
 * editors and viewers and content XML elements, on top of the input template and child elements
 * from InputTemplateComponent. copy fills a new instance field by field and then calls the
 * superclass copyData, so one call duplicates the field's whole subtree.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.templatemodel.FieldDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class FieldModel extends InputTemplateComponent implements FieldDescription
{
    private Boolean required;

    private String externalId;

    private PolicyModel policy;

    private Map<String, EditorModel> editors = new LinkedHashMap<String, EditorModel>();

    private Map<String, ViewerModel> viewers = new LinkedHashMap<String, ViewerModel>();

    private List<Element> contentXMLStrings = new ArrayList<Element>();

    public FieldModel copy()
    {
        FieldModel fm = new FieldModel();

        fm.required = this.required;

        fm.externalId = this.externalId;

        // A null policy stays null in the copy.
        if (this.policy != null) {
            fm.policy = (PolicyModel) this.policy.copy();
        }

        // Each copied editor is keyed by its own getContextName, not by its key in this map, so
        // two editors with one context name leave only the later one.
        for (EditorModel em : editors.values()) {
            fm.editors.put(em.getContextName(), em.copy());
        }

        for (ViewerModel vm : viewers.values()) {
            fm.viewers.put(vm.getContextName(), vm.copy());
        }

        // The list is shared: adding an element through the copy also changes the original.
        fm.contentXMLStrings = this.contentXMLStrings;

        super.copyData(fm);

        return fm;
    }

    public List<Element> getContentXMLElements()
    {
        return contentXMLStrings;
    }

    /**
     * Null when no policy is set, otherwise the policy's class name, which may itself be null.
     */
    public String getPolicyClassName()
    {
        if (getPolicy() != null) {
            return getPolicy().getPolicyClass();
        }

        return null;
    }

    public PolicyModel getPolicy()
    {
        return policy;
    }

    public void setPolicy(PolicyModel policy)
    {
        this.policy = policy;
    }

    public Boolean getRequired()
    {
        return required;
    }

    public void setRequired(Boolean required)
    {
        this.required = required;
    }

    public String getExternalId()
    {
        return externalId;
    }

    public void setExternalId(String externalId)
    {
        this.externalId = externalId;
    }

    public Map<String, EditorModel> getEditors()
    {
        return editors;
    }

    public Map<String, ViewerModel> getViewers()
    {
        return viewers;
    }
}
