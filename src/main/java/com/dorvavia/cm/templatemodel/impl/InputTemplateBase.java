/*
 * Abstract base for input template models that adds a system-template flag and a list of content
 * XML elements. Subclasses implement copy by building a new instance and passing it to copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public abstract class InputTemplateBase extends TemplateModelCommon
{
    private Boolean systemTemplate;

    private List<Element> contentXMLStrings = new ArrayList<Element>();

    protected void copyData(InputTemplateBase itb)
    {
        super.copyData(itb);

        itb.systemTemplate = this.systemTemplate;

        // The element list is shared with the copy, not duplicated.
        itb.contentXMLStrings = this.contentXMLStrings;
    }

    public abstract InputTemplateBase copy();

    public List<Element> getContentXMLElements()
    {
        return contentXMLStrings;
    }

    public Boolean getSystemTemplate()
    {
        return systemTemplate;
    }

    public void setSystemTemplate(Boolean systemTemplate)
    {
        this.systemTemplate = systemTemplate;
    }
}
