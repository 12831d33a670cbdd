/*
 * Common view of anything that holds an ordered list of input template components; both
 * InputTemplateModel and InputTemplateComponent implement it.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.templatemodel.FieldDescription;

import java.util.List;
import java.util.Set;

public interface InputTemplateComponentParent
{
    public void addChildElement(InputTemplateComponent childElement);

    public List<InputTemplateComponent> getChildElements();

    public FieldDescription[] getFieldDescriptions();

    public Set<String> getLocalizationDimensions();

}
