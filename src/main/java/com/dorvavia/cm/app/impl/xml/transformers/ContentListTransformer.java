package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ContentListModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Transformer for ContentListModel objects.
 */

public class ContentListTransformer extends TransformerBase {
    public ContentListTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces the xml nodes for the supplied ContentListModel
     * @param clm ContentListModel
     * @return array of elements
     */
    public Element[] transformContentList(ContentListModel clm) throws Exception {
        // The list name is always registered in the content lists group; label, input template and
        // selectable are added only when non-null, in the group "dorvavia.ContentList." plus the
        // list name.
        List elements = new ArrayList();
        elements.add(getComponentElement("dorvavia.InputTemplate.ContentLists", clm.getName(), clm.getName()));
        if(clm.getLabel() != null) {
            elements.add(getComponentElement("dorvavia.ContentList." + clm.getName(), "label", clm.getLabel()));
        }
        if(clm.getInputTemplate() != null) {
            elements.add(getContentRefElement("dorvavia.ContentList." + clm.getName(), "inputTemplate", "InputTemplate", clm.getInputTemplate()));
        }
        if(clm.getSelectable() != null) {
            elements.add(getComponentElement("dorvavia.ContentList." + clm.getName(), "selectable", clm.getSelectable().toString()));
        }

        // The returned array always holds at least the registration element.
        return (Element[]) elements.toArray(new Element[0]);
    }
}
