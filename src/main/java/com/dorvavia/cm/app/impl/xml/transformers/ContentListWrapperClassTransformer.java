package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperClassModel;

import org.w3c.dom.Element;

/**
 * Transformer for ContentListWrapperClassModel objects.
 */

public class ContentListWrapperClassTransformer extends TransformerBase {

    public ContentListWrapperClassTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces an xml node for the supplied ContentListWrapperClassModel
     * @param clwcm ContentListWrapperClassModel
     * @return the xml element
     */
    public Element transformContentListWrapperClass(ContentListWrapperClassModel clwcm) {
        // Writes the wrapper class under "contentListWrapper" in the input template group.
        // ContentListWrapperTemplateTransformer checks the class for null before calling.
        return
        getComponentElement("dorvavia.InputTemplate",
                "contentListWrapper",
                clwcm.getContentListWrapperClass());
    }
}
