/*
 * Reads one parameter element into a ParameterModel whose name comes from the required name
 * attribute and whose value is the element's trimmed text.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ParameterHandler {
    @SuppressWarnings("unused")
    protected static final String CLASS = ParameterHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public ParameterHandler() {
    }

    public ParameterModel handle(Element element) {
        logger.entering(CLASS, "handle", new Object[] { element});

        try {
            String parameterName = element.getAttribute("name");
    
            // An absent attribute reads as an empty string from DOM, so a missing name fails here.
            if (parameterName == null || parameterName.length() == 0)
                throw new SyntaxErrorException(
                        "Parameters must have name attribute");
            
            String value = XMLDOMUtil.getTrimmedCharacterContent(element);
            ParameterModel pe = new ParameterModel();
            pe.setName(parameterName);
            
            // When the text helper returns null the value is not set, and the model keeps its own
            // default.
            if (value != null)
                pe.setValue(value);
            
            return pe;
        } finally {
            logger.exiting(CLASS, "handle");
        } 
    }
}
