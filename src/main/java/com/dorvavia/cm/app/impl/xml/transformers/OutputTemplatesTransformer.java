package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.templatemodel.impl.OutputTemplatesModel;

import org.w3c.dom.Element;

/**
    Transforms an OutputTemplatesModel, which is the definition of the possible output templates
    for an input template, into a content list in the group
    dorvavia.InputTemplate.OutputTemplates.<mode> with mode "reset".
    Returns null if there are no output templates.
*/
public class OutputTemplatesTransformer extends TransformerBase {

    public OutputTemplatesTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Returns null, not an empty list, when there are no ids, so callers must check for null.
     */
    public Element transformOutputTemplates(OutputTemplatesModel otm) throws Exception {
        if (otm.getOutputTemplateIdList().size() > 0) {
            // Mode "x" gives group dorvavia.InputTemplate.OutputTemplates.x.
            Element contentList = getContentListElement("dorvavia.InputTemplate.OutputTemplates." + otm.getMode(), "reset");

            // Each entry contains only an Content Id
            for (int i = 0; i < otm.getOutputTemplateIdList().size(); i++) {
                // Each id goes through getContentIdElement, so an id with too little identifying
                // data throws here.
                contentList.appendChild(getEntryElement(false, otm.getOutputTemplateIdList().get(i)));
            }

            return contentList;
        }
        return null;
    }
}
