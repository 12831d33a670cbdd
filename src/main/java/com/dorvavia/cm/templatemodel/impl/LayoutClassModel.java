/*
 * Pairs a layout class name with the context name it applies to. The layout models' copy methods
 * key it by that context name, and copy here returns an independent holder with both strings.
 */
package com.dorvavia.cm.templatemodel.impl;

public class LayoutClassModel
{
    private String layoutClass;

    private String contextName;

    public LayoutClassModel copy()
    {
        LayoutClassModel lcm = new LayoutClassModel();

        lcm.layoutClass = this.layoutClass;
        lcm.contextName = this.contextName;

        return lcm;
    }

    public String getContextName()
    {
        return contextName;
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

    public String getLayoutClass()
    {
        return layoutClass;
    }

    public void setLayoutClass(String layoutClass)
    {
        this.layoutClass = layoutClass;
    }
}
