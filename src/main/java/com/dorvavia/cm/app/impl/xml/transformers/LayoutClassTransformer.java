package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import org.w3c.dom.Element;

/**
 * Transformer for LayoutClassModel objects.
 * The output template referenced for the layout class is looked up,
 * or created if none exists yet.
 */

public class LayoutClassTransformer extends EditorViewerLayoutTransformerBase {

    public LayoutClassTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces an xml node for the supplied LayoutClassModel
     * to be added to a layout set in an input template.
     * @param lcm LayoutClassModel
     * @return xml element
     */
    public Element transformLayoutClass(LayoutClassModel lcm) throws Exception {
        // Inside a layout set, the reference goes in the input template group, named "layout."
        // plus the context name.
        String contentRefGroup = "dorvavia.InputTemplate";
        String contentRefName = "layout." + lcm.getContextName();

        return transformLayoutClassInternal(lcm, contentRefGroup, contentRefName);
    }

    /**
     * Produces an xml node for the supplied LayoutClassModel
     * to be added to a layout template in an input template.
     * @param lcm LayoutClassModel
     * @return xml element
     */
    public Element transformLayoutClass(LayoutClassModel lcm, String parentLayoutName) throws Exception {
        // Inside a layout template, the group carries the parent and context names and the
        // reference is always "outputTemplate". For example, parent "main" and context "top" give
        // "dorvavia.Layout.main.top".
        String contentRefGroup = "dorvavia.Layout." + parentLayoutName + "." + lcm.getContextName();
        String contentRefName = "outputTemplate";

        return transformLayoutClassInternal(lcm, contentRefGroup, contentRefName);
    }

    Element transformLayoutClassInternal(LayoutClassModel lcm, String group, String name) throws Exception {
        // This uses the same lookup-or-create as editors. A null or empty result raises a syntax
        // error.
        String outputTemplateName = setupOutputTemplate(lcm.getLayoutClass());

        if (outputTemplateName == null || outputTemplateName.length() == 0) {
            throw new SyntaxErrorException("No external id not found.");
        }
        else {

            return getContentRefElement(group, name, "OutputTemplate", outputTemplateName);

        }
    }
}
