/*
 * Builds the input template element for a content list wrapper. It is a content element marked
 * clear, carrying the template name and the isContentListWrapper flag, followed by whichever
 * label, system template, help and wrapper class values are set. Shared parameters come from the
 * parameters transformer, and the model's ready-made XML elements are appended last onto the one
 * element that is returned.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperInputTemplateModel;

import org.w3c.dom.Element;

/**
 * Transformer for ContentListWrapperInputTemplateModel objects.
 */

public class ContentListWrapperTemplateTransformer extends TransformerBase {

    public ContentListWrapperTemplateTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces an xml node for the supplied ContentListWrapperInputTemplateModel
     * @param clwitm ContentListWrapperInputTemplateModel
     * @return the xml element
     */
    public Element transformContentListWrapperTemplate(ContentListWrapperInputTemplateModel clwitm) throws Exception {
        Element wrapperElement = getContentElement("InputTemplate", null, clwitm.getName());
        wrapperElement.setAttribute("clear", "true");
        wrapperElement.appendChild(getComponentElement("dorvavia.Content", "name", clwitm.getName()));
        wrapperElement.appendChild(getComponentElement("dorvavia.InputTemplate", "isContentListWrapper", "true"));

        if (clwitm.getLabel() != null) {
            wrapperElement.appendChild(getComponentElement("dorvavia.Client", "label", clwitm.getLabel()));
        }

        if (clwitm.getSystemTemplate() != null) {
            wrapperElement.appendChild(getComponentElement("parameter", "systemTemplate", clwitm.getSystemTemplate().toString()));
        }

        if (clwitm.getHelp() != null) {
            wrapperElement.appendChild(getComponentElement("parameter", "help", clwitm.getHelp()));
        }

        // The wrapper class goes through its own transformer, which returns a single component in
        // group dorvavia.InputTemplate named contentListWrapper.
        if (clwitm.getContentListWrapperClass() != null) {
            wrapperElement.appendChild(transformers.getContentListWrapperClassTransformer().transformContentListWrapperClass(clwitm.getContentListWrapperClass()));
        }

        // Parameters follow the fixed and optional components; an empty array adds nothing.
        Element[] elements = transformers.getParametersTransformer().transformParameters(clwitm);
        for (int i = 0; i < elements.length; i++) {
            wrapperElement.appendChild(elements[i]);
        }

        // Pre-built elements from the model are appended as they are, after every generated child.
        for (int i = 0; i < clwitm.getContentXMLElements().size(); i++) {
            wrapperElement.appendChild(clwitm.getContentXMLElements().get(i));
        }

        return wrapperElement;
    }
}
