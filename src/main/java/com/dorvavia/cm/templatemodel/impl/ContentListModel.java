/*
 * Plain data holder for one content list of an input template: a name, label, input template and
 * selectable flag, any of which may stay null.
 */
package com.dorvavia.cm.templatemodel.impl;

public class ContentListModel
{
    private String name;

    private String label;

    private String inputTemplate;

    /**
     * A boxed Boolean, so an unset flag stays null rather than defaulting to false.
     */
    private Boolean selectable;

    /**
     * The new instance gets the same four values, which are immutable strings and a Boolean, so it
     * does not change when the original does.
     */
    public ContentListModel copy() {
        ContentListModel clm = new ContentListModel();

        clm.name = this.name;

        clm.label = this.label;

        clm.inputTemplate = this.inputTemplate;

        clm.selectable = this.selectable;

        return clm;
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

    public Boolean getSelectable()
    {
        return selectable;
    }

    public void setSelectable(Boolean selectable)
    {
        this.selectable = selectable;
    }
}
