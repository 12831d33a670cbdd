/*
 * Builds an OutputTemplateModel from one output-template element. The name attribute is required,
 * and label, input-template and policy are copied only when non-empty; policy becomes a new
 * PolicyModel holding that class name. Child elements are then walked in document order. Each
 * content-xml child goes to a ContentXMLHandler that shares this handler's validator, and its
 * element list is appended to the model; any other child goes to TemplateXMLParser.invalidNode.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.PolicyModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class OutputTemplateHandler {
    @SuppressWarnings("unused")
    protected static final String CLASS = OutputTemplateHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Kept for the life of the handler and also handed to the ContentXMLHandler built in the
     * constructor, so both work against the same validator object.
     */
    protected TemplateXMLValidator validator;
    protected ContentXMLHandler contentXMLHandler;

    public OutputTemplateHandler(TemplateXMLValidator validator) {
        this.validator = validator;
        this.contentXMLHandler = new ContentXMLHandler(validator);
    }

    @SuppressWarnings("unchecked")
    public OutputTemplateModel handle(Element outputTemplateElement)
            throws Exception {
        logger.entering(CLASS, "handle", new Object[] { outputTemplateElement});
        try {
            final OutputTemplateModel ote = new OutputTemplateModel();

            String outputTemplateName = outputTemplateElement
                    .getAttribute("name");

            // DOM getAttribute returns an empty string for an absent attribute, so the length test
            // is what rejects a missing name before any other attribute is read.
            if (outputTemplateName == null || outputTemplateName.length() == 0)
                throw new SyntaxErrorException("Missing output template name");

            logger.fine("Importing output template " + outputTemplateName);

            String outputTemplateLabel = outputTemplateElement
                    .getAttribute("label");

            if (outputTemplateLabel != null && outputTemplateLabel.length() != 0)
                ote.setLabel(outputTemplateLabel);

            String inputTemplateName = outputTemplateElement
                    .getAttribute("input-template");

            if (inputTemplateName != null && inputTemplateName.length() != 0)
                ote.setInputTemplate(inputTemplateName);

            String itPolicyCName = outputTemplateElement.getAttribute("policy");

            if (itPolicyCName != null && itPolicyCName.length() > 0) {
                ote.setPolicy(new PolicyModel());
                ote.getPolicy().setPolicyClass(itPolicyCName);
            }

            XMLDOMUtil.iterateOverChildren(outputTemplateElement,
                    new ElementLambda() {
                public void performOnElement(Element child)
                        throws Exception {
                    if (TemplateXMLParser.checkElement(TemplateDefinitionHandler.TAG_CONTENT_XML, child)) {
                        List<Element> contentXMLStrings = contentXMLHandler.handle(child);

                        // A null result from the content-xml handler adds nothing instead of
                        // failing the import.
                        if (contentXMLStrings != null) {
                            ote.getContentXMLElements().addAll(contentXMLStrings);
                        }
                    } else {
                        TemplateXMLParser.invalidNode(CLASS, child);
                    }
                }
            });

            // The name is applied last, after every child was processed; if the walk throws, no
            // model is returned at all.
            ote.setName(outputTemplateName);
            return ote;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }
}
