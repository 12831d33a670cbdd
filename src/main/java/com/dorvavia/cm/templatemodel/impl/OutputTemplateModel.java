/*
 * Builds one output template's data through setters and the content element list, and copy() makes
 * a new instance whose policy is deep-copied while its DOM elements stay shared.
 */
package com.dorvavia.cm.templatemodel.impl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * One output template with its name, input template, label and policy.
 */
public class OutputTemplateModel
{
    private String name;

    private String inputTemplate;

    private String label;

    private PolicyModel policy;

    /**
     * Starts empty and has no setter, so it is never null and is filled through the getter.
     */
    private List<Element> contentXMLElements = new ArrayList<Element>();

    public OutputTemplateModel copy()
    {
        OutputTemplateModel otm = new OutputTemplateModel();

        otm.name = this.name;
        otm.inputTemplate = this.inputTemplate;
        otm.label = this.label;

        // The policy is deep-copied, and null stays null.
        if (this.policy != null) {
            otm.policy = (PolicyModel) this.policy.copy();
        }

        // The copy gets its own list holding the same Element objects, so adding or removing
        // entries leaves the original alone, but editing an element shows in both.
        otm.contentXMLElements.addAll(this.contentXMLElements);

        return otm;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Element> getContentXMLElements()
    {
        return contentXMLElements;
    }

    public String getInputTemplate()
    {
        return inputTemplate;
    }

    public void setInputTemplate(String inputTemplate)
    {
        this.inputTemplate = inputTemplate;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public PolicyModel getPolicy()
    {
        return policy;
    }

    public void setPolicy(PolicyModel policy)
    {
        this.policy = policy;
    }

}
