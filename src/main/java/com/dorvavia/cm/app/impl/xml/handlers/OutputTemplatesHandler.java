/*
 * Turns an output-templates element into an OutputTemplatesModel. A non-empty mode attribute is
 * required, then each child adds one id to the model's list in document order. A contentid child
 * is resolved by the validator's parser without validation, an id child becomes an
 * ExternalContentId from its trimmed text, and any other child goes to
 * TemplateXMLParser.invalidNode. A walk that adds no ids is rejected.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.OutputTemplatesModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class OutputTemplatesHandler {
    
    @SuppressWarnings("unused")
    protected static final String CLASS = OutputTemplatesHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Taken from the validator at construction; only its getContentIdNoValidation is used here.
     */
    private TemplateXMLParser parser;

    public OutputTemplatesHandler(TemplateXMLValidator validator) {
        this.parser = validator.parser();
    }

    @SuppressWarnings("unchecked")
    public OutputTemplatesModel handle(Element element) throws Exception {
        logger.entering(CLASS, "handle", new Object[] { element });
        try {
            String mode = element.getAttribute("mode");

            if (mode == null || mode.length() == 0) {
                throw new SyntaxErrorException("Must declare mode attribute for output-templates");
            }

            final OutputTemplatesModel ote = new OutputTemplatesModel();
            ote.setMode(mode);
            // Ids are added to the list obtained here, and the final size check reads the model's
            // list through the same getter.
            final List<ContentId> outputTemplates = ote.getOutputTemplateIdList();
            
            XMLDOMUtil.iterateOverChildren(element, new ElementLambda() {
                public void performOnElement(Element child) throws Exception {
                    if (child.getTagName().equals("contentid")) {
	                    outputTemplates.add(parser.getContentIdNoValidation(child));
                    } else if (child.getTagName().equals(TemplateDefinitionHandler.TAG_ID)) {                    	
                    	String externalId = XMLDOMUtil.getTrimmedCharacterContent(child);
                    	
                    	// An id element whose trimmed text is null or empty is rejected, with the
                    	// mode named in the message.
                    	if (externalId == null || externalId.length() == 0) {
                    		throw new SyntaxErrorException("Trying to add an empty id in output templates with mode " + ote.getMode());
                    	}
                    	
                        ExternalContentId extId = new ExternalContentId(externalId);
                    	
                    	outputTemplates.add(extId);
                    } else {
                        TemplateXMLParser.invalidNode(CLASS,  child);
                    }
                }
            });
            
            // For example, mode="default" with one contentid child and one id child gives a
            // two-entry list, while an element with no children at all leaves the list empty and
            // throws here.
            if (ote.getOutputTemplateIdList().size()==0) {
                throw new SyntaxErrorException("The output template list for mode " + ote.getMode() + " may not be null");
            }
            return ote;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }
}
