/*
 * Layout node in the component tree, holding layout class models keyed by context name plus the
 * children inherited from InputTemplateComponent. copy duplicates each layout class, keys it by
 * its context name, then copies the subtree through copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class representing a layout element in a
 * {@link com.dorvavia.cm.templatemodel.InputTemplateDescription}.
 */
public class LayoutModel extends InputTemplateComponent
{
    private Map<String, LayoutClassModel> layoutClasses = new LinkedHashMap<String, LayoutClassModel>();

    public LayoutModel copy()
    {
        LayoutModel lm = new LayoutModel();

        for (LayoutClassModel lcm : layoutClasses.values()) {
            lm.layoutClasses.put(lcm.getContextName(), lcm.copy());
        }

        super.copyData(lm);

        return lm;
    }

    public Map<String, LayoutClassModel> getLayoutClasses()
    {
        return layoutClasses;
    }
}
