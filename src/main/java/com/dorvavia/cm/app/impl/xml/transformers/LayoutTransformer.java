/*
 * Turns one layout model, and through recursion every layout nested below it, into a flat list of
 * XMLIO component and contentref elements. Field children are transformed separately so the caller
 * can place them apart. transformLayout writes the layout's own entries, then walks its children
 * in order, giving each a position k that names its entry in this layout's group. Nested layouts
 * are transformed with this layout's name as parent, and their two result arrays are merged into
 * this call's lists.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
   Tranforms a LayoutModel to DOM Elements.
   Top level layouts (no parent) are named in the dorvavia.Layout group,
   child layouts in the group of their parent layout. Fields among the
   children are returned separately as child field elements.
*/
public class LayoutTransformer extends TransformerBase {

    /**
     * Keeps the shared registry; the TransformerBase helpers reach the document through it, so it
     * must be set before any transform call.
     */
    public LayoutTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Overload for a top-level layout. With no parent name, its layoutName entry goes in the plain
     * dorvavia.Layout group.
     */
    public LayoutTransformerResult transformLayout(LayoutModel lm,
                                                   int parentIndex,
                                                   int layoutIndex)
        throws Exception {
        return transformLayout(lm,
                               null,
                               parentIndex,
                               layoutIndex);
    }

    /**
     * parentIndex names the entry written in the parent's group, and layoutIndex is stored in this
     * layout's own group; for nested layouts both are the child's position. Example: a layout side
     * that is child 2 of main gives layoutName.2 = side in group dorvavia.Layout.main and
     * layoutIndex = 2 in group dorvavia.Layout.side.
     */
    public LayoutTransformerResult transformLayout(LayoutModel lm,
                                                   String parentLayoutName,
                                                   int parentIndex,
                                                   int layoutIndex)
        throws Exception {
        // elements collects the entries of this layout and of nested layouts; childFieldElements
        // collects only the transformed fields.
        List elements = new ArrayList();
        List childFieldElements = new ArrayList();

        // Each layout's own components go in the group "dorvavia.Layout." plus its name. Two
        // layouts with the same name therefore write into one group.
        elements.add(getContentRefElement("dorvavia.Layout." + lm.getName(),
                                  "inputTemplate",
                                  "InputTemplate",
                                  lm.getInputTemplate()));

        if (parentLayoutName != null) {
            elements.add(getComponentElement("dorvavia.Layout." + parentLayoutName,
                                    "layoutName." + parentIndex,
                                    lm.getName()));
        } else {
            elements.add(getComponentElement("dorvavia.Layout",
                                    "layoutName." + parentIndex,
                                    lm.getName()));
        }
        
        elements.add(getComponentElement("dorvavia.Layout." + lm.getName(),
                                "layoutIndex",
                                "" + layoutIndex));

        // A null or empty label writes no label component.
        if ((lm.getLabel() != null) && (lm.getLabel().length() > 0)) {
            elements.add(getComponentElement("dorvavia.Layout." + lm.getName(),
                                    "label",
                                    lm.getLabel()));
        }
        
        // Layout classes are emitted in the iteration order of the values collection.
        Iterator layoutClasses = lm.getLayoutClasses().values().iterator();
        while (layoutClasses.hasNext()) {
            elements.add(transformers.getLayoutClassTransformer().transformLayoutClass((LayoutClassModel) layoutClasses.next(),
                                                                                        lm.getName()));
        }
        
        // Params for Layout
        Element[] paramElements = transformers.getParametersTransformer().transformParameters(lm,
                                                                                   "param.",
                                                                                   "dorvavia.Layout." + lm.getName());
        for (int i = 0; i < paramElements.length; i++) {
            elements.add(paramElements[i]);
        }

        // Children definitions.
        for (int k = 0; k < lm.getChildElements().size(); k++) {
            // k counts every child, fields and layouts alike, so with children [field a, layout L,
            // field b] the entries are entryName.0 = a, layoutName.1 = L and entryName.2 = b, and
            // count is 3. A child of any other type gets no element but still counts.
            Object o = lm.getChildElements().get(k);
            
            if (o instanceof FieldModel) {
                // The field's own element goes to the separate field list; only the entryName
                // reference stays with the layout.
                childFieldElements.add(transformers.getFieldTransformer().transformField((FieldModel) o));

                elements.add(getComponentElement("dorvavia.Layout." + lm.getName(),
                                        "entryName." + k,
                                        ((FieldModel) o).getName()));
            } else if (o instanceof LayoutModel) {
                // Recursion goes through the registry's layout transformer and passes k as both
                // the parent index and the layout index.
                LayoutTransformerResult layoutClassResult =
                    transformers.getLayoutTransformer().transformLayout((LayoutModel) o,
                                                   lm.getName(),
                                                   k,
                                                   k);

                
                for (int m = 0; m < layoutClassResult.elements.length; m++) {
                    elements.add(layoutClassResult.elements[m]);
                }

                for (int m = 0; m < layoutClassResult.childFieldElements.length; m++) {
                    childFieldElements.add(layoutClassResult.childFieldElements[m]);
                }
            }
        }

        // Number of children definitions needed if any.
        if (lm.getChildElements().size() > 0) {
            elements.add(getComponentElement("dorvavia.Layout." + lm.getName(),
                                    "count",
                                    "" + lm.getChildElements().size()));
        }

        LayoutTransformerResult ltr = new LayoutTransformerResult();
        ltr.elements =(Element[]) elements.toArray(new Element[0]);
        ltr.childFieldElements =(Element[]) childFieldElements.toArray(new Element[0]);
        return ltr;
    }

    /**
     * Non-static inner class, so each instance is tied to a LayoutTransformer; its fields are
     * package-private and read directly by the recursion above.
     */
    public class LayoutTransformerResult {
        Element[] elements;
        Element[] childFieldElements;
    }
}
