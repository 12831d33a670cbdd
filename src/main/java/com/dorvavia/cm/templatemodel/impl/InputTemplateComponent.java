/*
 * Abstract base for the nodes of an input template's component tree, such as fields and layouts.
 * Each node holds an input template name, an ordered list of children and a set of localization
 * dimensions. copyData copies each child through its own copy, so copying any node copies its
 * whole subtree, and getFieldDescriptions flattens that tree into fields.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.templatemodel.FieldDescription;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class InputTemplateComponent extends TemplateModelCommon
        implements InputTemplateComponentParent
{
    private String inputTemplate;

    private List<InputTemplateComponent> childElements = new ArrayList<InputTemplateComponent>();

    private Set<String> localizationDimensions = new LinkedHashSet<String>();

    protected void copyData(InputTemplateComponent itc)
    {
        itc.inputTemplate = this.inputTemplate;

        for (InputTemplateComponent child : childElements) {
            itc.childElements.add(child.copy());
        }

        // Shared, not copied: both nodes see the same set.
        itc.localizationDimensions = this.localizationDimensions;

        super.copyData(itc);
    }

    public abstract InputTemplateComponent copy();

    public String getInputTemplate()
    {
        return inputTemplate;
    }

    public void setInputTemplate(String inputTemplate)
    {
        this.inputTemplate = inputTemplate;
    }

    public void addChildElement(InputTemplateComponent childElement)
    {
        childElements.add(childElement);
    }

    public List<InputTemplateComponent> getChildElements()
    {
        return childElements;
    }

    public FieldDescription[] getFieldDescriptions()
    {
        ArrayList<FieldDescription> fieldDescriptions = new ArrayList<FieldDescription>();

        // A FieldDescription child is taken as is, without looking at its children, and any other
        // child, such as a layout, is searched recursively. For children [field A, layout L
        // holding field B and layout M holding field C, field D], the result is A, B, C, D.
        for (int i = 0; i < getChildElements().size(); i++)
        {
            InputTemplateComponent itc = getChildElements().get(i);

            if (itc instanceof FieldDescription)
            {
                fieldDescriptions.add((FieldDescription) itc);
            }
            else if (itc instanceof InputTemplateComponent)
            {
                FieldDescription[] descs = itc.getFieldDescriptions();

                for (int j = 0; j < descs.length; j++)
                {
                    fieldDescriptions.add(descs[j]);
                }
            }
        }

        return fieldDescriptions.toArray(new FieldDescription[fieldDescriptions.size()]);

    }

    /**
     * @return All localization type ids declared in this template model.
     */
    public Set<String> getLocalizationDimensions()
    {
        return localizationDimensions;
    }
}
