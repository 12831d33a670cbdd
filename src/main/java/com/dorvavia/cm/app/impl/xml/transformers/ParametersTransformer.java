/*
 * Turns a template model's three kinds of parameters into XML elements by handing each item to a
 * per-kind transformer looked up in the shared Transformers registry, then collecting the results
 * into one array. One overload passes no naming context. The other passes a prefix and group name
 * through to the delegates. The registry comes from the constructor, so it must be supplied there
 * before any transform call.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.templatemodel.impl.TemplateModelCommon;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
    Transforms Parameters models.
*/
public class ParametersTransformer extends TransformerBase {

    public ParametersTransformer(Transformers transformers) {
        // Sets the inherited registry field; every delegate lookup in both overloads goes through
        // it.
        this.transformers = transformers;
    }

    /**
     * Output order is fixed: plain parameters, then id parameters, then id parameter lists. Empty
     * lists give an empty array, never null.
     */
    public Element[] transformParameters(TemplateModelCommon tmc) throws Exception {
        // Raw list of whatever each delegate returns. If a delegate returns null, that null
        // becomes an entry in the result array.
        List elements = new ArrayList();

        for (int i = 0; i < tmc.getParameters().size(); i++) {
            // Each list is indexed by position, so it is read in model order and its output keeps
            // that order.
            elements.add(transformers.getParameterTransformer().transformParameter(
                                                                tmc.getParameters().get(i)));
        }
        
        for (int i = 0; i < tmc.getIdParameters().size(); i++) {
            elements.add(transformers.getIdParameterTransformer().transformIdParameter(
                                                                     tmc.getIdParameters().get(i)));
        }
        
        for (int i = 0; i < tmc.getIdParameterLists().size(); i++) {
            elements.add(transformers.getIdParameterListTransformer().transformIdParameterList(
                                                                                         tmc.getIdParameterLists().get(i)));
        }

        // The zero-length array lets toArray allocate one of the exact size. With 2 plain
        // parameters, 1 id parameter and 0 lists, the result has length 3. A non-Element result
        // would make toArray throw ArrayStoreException.
        return (Element[]) elements.toArray(new Element[0]);
    }

    /**
     * The prefix applies to plain and id parameters only. Id parameter lists receive just the
     * group name.
     */
    public Element[] transformParameters(TemplateModelCommon tmc,
                                         String prefix,
                                         String groupName) throws Exception {
        List elements = new ArrayList();

        for (int i = 0; i < tmc.getParameters().size(); i++) {
            // The same prefix and groupName reach every plain parameter unchanged.
            elements.add(transformers.getParameterTransformer().transformParameter(
                                                                   tmc.getParameters().get(i),
                                                                   prefix,
                                                                   groupName));
        }

        for (int i = 0; i < tmc.getIdParameters().size(); i++) {
            elements.add(transformers.getIdParameterTransformer().transformIdParameter(
                                                                     tmc.getIdParameters().get(i),
                                                                 prefix,
                                                                 groupName));
        }

        for (int i = 0; i < tmc.getIdParameterLists().size(); i++) {
            // No prefix here, unlike the two loops above.
            elements.add(transformers.getIdParameterListTransformer().transformIdParameterList(
                                                                 tmc.getIdParameterLists().get(i),
                                                      groupName));
        }

        // Same sizing and ordering as the overload without a prefix.
        return (Element[]) elements.toArray(new Element[0]);
    }
}
