/*
 * Maps a ParameterModel's name and value onto one XMLIO component element through
 * TransformerBase.getComponentElement; a null value gives an empty component.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ParameterModel;

import org.w3c.dom.Element;

/**
   Tranforms a ParameterModel to a DOM Elemeent (XMLIO).
   
   <parameter name="name" value="value"/>   
   
   <xmlio:component name="name" group="g">value</xmlio:component>

*/
public class ParameterTransformer extends TransformerBase {
    
    public ParameterTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Uses the fixed group parameter and the bare parameter name.
     */
    public Element transformParameter(ParameterModel pm) {
        return getComponentElement("parameter",
                               pm.getName(), pm.getValue());
    }

    /**
     * Example: prefix param. and name width give the component param.width in parameterGroup.
     */
    public Element transformParameter(ParameterModel pm,
                              String prefix,
                              String parameterGroup) {
        return getComponentElement(parameterGroup,
                                    prefix + pm.getName(), pm.getValue());
    }
}
