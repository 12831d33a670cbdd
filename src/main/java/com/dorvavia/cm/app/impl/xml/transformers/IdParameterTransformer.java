package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.IdParameterModel;

import org.w3c.dom.Element;

/**
 * Transformer for IdParameterModel objects.
 */

public class IdParameterTransformer extends TransformerBase {

    public IdParameterTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces an xml node for the supplied IdParameterModel
     * @param ipm IdParameterModel
     * @return id parameter xml element
     */
    public Element transformIdParameter(IdParameterModel ipm) throws Exception {
        // A reference in the "parameter" group, named after the parameter.
        return getContentRefElement("parameter", ipm.getName(), ipm.getContentId());
    }

    /**
     * groupName replaces "parameter" and the prefix is prepended, e.g. prefix "a." and name "id"
     * give "a.id".
     */
    public Element transformIdParameter(IdParameterModel ipm, String prefix, String groupName) throws Exception {
        return getContentRefElement(groupName, prefix + ipm.getName(), ipm.getContentId());
    }
}
