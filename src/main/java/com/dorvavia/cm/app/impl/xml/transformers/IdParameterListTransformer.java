/*
 * Builds a reset content list of entry elements from an id parameter list, one entry per id in
 * list order. Returns null for an empty list, so callers must check the result before appending
 * it.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;

import org.w3c.dom.Element;

/**
 * Transformer for IdParameterListModel objects.
 */

public class IdParameterListTransformer extends TransformerBase {

    public IdParameterListTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces an xml node for the supplied IdParameterListModel
     * @param iplm IdParameterListModel
     * @return id parameter list xml element
     */
    public Element transformIdParameterList(IdParameterListModel iplm) throws Exception {
        if (iplm.getIdParameterList().size() > 0) {
            Element contentList = getContentListElement("parameter." + iplm.getName(), "reset");

            for (int i = 0; i < iplm.getIdParameterList().size(); i++)
                contentList.appendChild(getEntryElement(false, iplm.getIdParameterList().get(i)));

            return contentList;
        }
        else
            return null;
    }



    /**
     * Same as the single-argument form, but the group is groupName plus "." plus the list name
     * instead of "parameter." plus the list name. For example, groupName "x" and list name "ids"
     * give "x.ids".
     */
    public Element transformIdParameterList(IdParameterListModel iplm, String groupName) throws Exception {
        if (iplm.getIdParameterList().size() > 0) {
            Element contentList = getContentListElement(groupName + "." + iplm.getName(), "reset");

            for (int i = 0; i < iplm.getIdParameterList().size(); i++)
                contentList.appendChild(getEntryElement(false, iplm.getIdParameterList().get(i)));

            return contentList;
        }
        else
            return null;
    }
}
