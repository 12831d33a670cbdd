/*
 * Builds LayoutModel trees from the dorvavia.Layout component groups of an InputTemplate.
 * getLayoutModelChildren reads the top-level count, builds each layout through getLayoutModel and
 * getLayoutModelRecursive, and places it by its layoutIndex component. Each layout's own group,
 * dorvavia.Layout.<name>, lists entries that are either field names or nested layout names.
 */
package com.dorvavia.cm.templatemodel.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.common.lang.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class LayoutModelBuilder
{
    /**
     * Reads the top-level layouts from the dorvavia.Layout component group. The result may hold
     * null placeholders.
     */
    List<LayoutModel> getLayoutModelChildren(InputTemplate inputTemplate) throws CMException
    {
        String countStr = inputTemplate.getComponent("dorvavia.Layout", "count");
        // With a count of zero or less, the loop runs zero times and the list stays empty.
        int count = StringUtil.toInt(countStr, -1);

        List<LayoutModel> layouts = new ArrayList<LayoutModel>();

        for (int i = 0; i < count; i++) {
            LayoutModel lm = getLayoutModel(inputTemplate, i);

            if (lm != null)
            {
                String indexStr = inputTemplate.getComponent("dorvavia.Layout." + lm.getName(), "layoutIndex");
                int index = StringUtil.toInt(indexStr, -1);

                // If a layout has index 2 and the list is empty, two nulls go in first so it lands
                // at position 2. If the index is not larger than the current size, or is negative,
                // the layout is simply appended, so index 1 with size 3 puts it at position 3.
                if (index >= 0)
                {
                    while (index > layouts.size())
                    {
                        layouts.add(null);
                    }
                }

                layouts.add(lm);
            }
        }

        return layouts;
    }

    LayoutModel getLayoutModel(InputTemplate inputTemplate, int index) throws CMException
    {
        String name = inputTemplate.getComponent("dorvavia.Layout",
                "layoutName." + index);

        return getLayoutModelRecursive(inputTemplate, name, index);
    }

    LayoutModel getLayoutModelRecursive(InputTemplate inputTemplate,
            String layoutName, int index) throws CMException
    {
        LayoutModel lm = new LayoutModel();

        lm.setName(layoutName);

        String countStr = inputTemplate.getComponent("dorvavia.Layout." + layoutName, "count");
        int count = StringUtil.toInt(countStr, -1);

        for (int i = 0; i < count; i++) {
            String fieldName = inputTemplate.getComponent("dorvavia.Layout." + layoutName, "entryName."
                    + i);
            // An entryName gives a FieldModel with only a name. Otherwise the same position is
            // read as a nested layout name and built recursively from that layout's own group.
            if (fieldName != null) {
                FieldModel field = new FieldModel();
                field.setName(fieldName);

                lm.addChildElement(field);
            }
            else {
                String childName = inputTemplate.getComponent("dorvavia.Layout." + layoutName,
                        "layoutName." + i);

                LayoutModel childLm = getLayoutModelRecursive(inputTemplate, childName, i);
                if (childLm != null) {
                    lm.addChildElement(childLm);

                }
            }
        }

        return lm;
    }
}
