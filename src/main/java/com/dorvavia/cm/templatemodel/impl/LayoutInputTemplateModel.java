/*
 * Input template model for a layout, holding layout class models by context name on top of the
 * input template base data.
 */
package com.dorvavia.cm.templatemodel.impl;

import java.util.LinkedHashMap;
import java.util.Map;

public class LayoutInputTemplateModel extends InputTemplateBase
{
    private Map<String, LayoutClassModel> layoutClasses = new LinkedHashMap<String, LayoutClassModel>();

    @Override
    public LayoutInputTemplateModel copy()
    {
        LayoutInputTemplateModel litm = new LayoutInputTemplateModel();

        // Each layout class is copied and keyed by its own context name.
        for (LayoutClassModel lcm : layoutClasses.values()) {
            litm.layoutClasses.put(lcm.getContextName(), lcm.copy());
        }

        super.copyData(litm);

        return litm;
    }

    public Map<String, LayoutClassModel> getLayoutClasses()
    {
        return layoutClasses;
    }
}
