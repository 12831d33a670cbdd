/*
 * Builds a LayoutModel from a layout element, recursing for nested layouts. handle checks the
 * required name and input-template attributes, copies an optional label and the comma-separated
 * localized attribute, then walks the children in document order. Layout classes go into a map
 * keyed by context name, fields and nested layouts into one ordered child list, and parameters
 * into their lists; any other child goes to invalidNode.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class LayoutHandler {
    protected static final String CLASS = LayoutHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    protected TemplateXMLValidator validator;

    protected LayoutClassHandler layoutClassHandler =
        new LayoutClassHandler();

    protected ParameterHandler parameterHandler =
        new ParameterHandler();

    protected IdParameterHandler idParameterHandler;

    protected IdParameterListHandler idParameterListHandler;

    protected FieldHandler fieldHandler;

    /**
     * Handles nested layout children; it is created inside handle rather than at construction,
     * because creating one per LayoutHandler up front would construct LayoutHandlers without end.
     */
    protected LayoutHandler layoutHandler;

    public LayoutHandler(TemplateXMLValidator validator) {
        this.validator = validator;
    }

    /**
     * Throws SyntaxErrorException for a missing name or input-template and for a null or duplicate
     * layout class; each nesting level gets its own LayoutHandler, created when the parent's
     * handle runs.
     */
    public LayoutModel handle(Element layoutElement) throws Exception {
        logger.entering(CLASS, "handle", new Object[] {layoutElement});

        try {
            // Rebuilt on every call before the children are read, because the child loop below
            // reads these fields.
            this.idParameterHandler = new IdParameterHandler(validator);
            this.idParameterListHandler = new IdParameterListHandler(validator.parser());
            this.fieldHandler = new FieldHandler(validator);
            this.layoutHandler = new LayoutHandler(validator);

            String layoutName =
                layoutElement.getAttribute("name");

            if (layoutName == null || layoutName.length() == 0) {
                throw new SyntaxErrorException("Layout name missing");
            }

            String inputTemplateName =
                layoutElement.getAttribute("input-template");

            // getAttribute returns an empty string for an absent attribute, so the length test is
            // what detects a missing input-template.
            if (inputTemplateName == null ||
                inputTemplateName.length() == 0) {
                throw new SyntaxErrorException("Input template missing in layout " +
                                               layoutName);
            }

            String layoutLabel =
                layoutElement.getAttribute("label");

            final LayoutModel lm = new LayoutModel();

            lm.setName(layoutName);
            lm.setInputTemplate(inputTemplateName);

            if (layoutLabel != null && layoutLabel.length() != 0) {
                lm.setLabel(layoutLabel);
            }

            // get localization dimensions if specified.
            getLocalizationDimensions(layoutElement, lm);

            XMLDOMUtil.iterateOverChildren(layoutElement, new ElementLambda()
            {
                public void performOnElement(Element child) throws Exception
                {
                    if (TemplateXMLParser.checkElement("layoutClass", child)) {
                        LayoutClassModel lce =
                                layoutClassHandler.handle(child);

                        if (lce == null) {
                            throw new SyntaxErrorException("Incorrect layout class for layout " +
                                                           lm.getName());
                        }

                        // Context names must be unique within a layout; a layoutClass without
                        // contextName counts as orchid, so two such children clash.
                        if (lm.getLayoutClasses().containsKey(lce.getContextName())) {
                            throw new SyntaxErrorException("Layout already specified for layout " +
                                                           lm.getName() +
                                                           " in context name " +
                                                           lce.getContextName());
                        }

                        lm.getLayoutClasses().put(lce.getContextName(), lce);
                    } else if (TemplateXMLParser.checkElement("field", child)) {
                        FieldModel childFe = fieldHandler.handle(child);

                        if (childFe != null) {
                            lm.getChildElements().add(childFe);
                        }
                    } else if (TemplateXMLParser.checkElement("layout", child)) {
                        LayoutModel childLe = layoutHandler.handle(child);

                        if (childLe != null) {
                            lm.getChildElements().add(childLe);
                        }
                    } else if (TemplateXMLParser.checkElement("param", child)) {
                        ParameterModel pe =
                                parameterHandler.handle(child);

                        if (pe != null) {
                            lm.getParameters().add(pe);
                        }
                    } else if (TemplateXMLParser.checkElement("idparam", child)) {
                        IdParameterModel ipe = idParameterHandler.handle(child);

                        if (ipe != null) {
                            lm.getIdParameters().add(ipe);
                        }
                    } else if (TemplateXMLParser.checkElement("idparam-list", child)) {
                        IdParameterListModel iple =
                                idParameterListHandler.handle(child);

                        if (iple != null) {
                            lm.getIdParameterLists().add(iple);
                        }
                    } else {
                        // Unlike the input template loops, no misplaced-element check runs here,
                        // so help or content-xml children also go to invalidNode.
                        TemplateXMLParser.invalidNode(CLASS, child);
                    }
                }

            });
            return lm;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }

    /**
     * Splits the localized attribute on commas and adds each token trimmed; for example "lang,
     * region" adds lang and region. StringTokenizer skips empty tokens, so "a,,b" adds just a and
     * b, and an absent or empty attribute adds nothing.
     */
    void getLocalizationDimensions(Element layoutElement, LayoutModel lm) {
        String localizationDimensionString = layoutElement.getAttribute("localized");
        if (localizationDimensionString != null && localizationDimensionString.length() > 0) {
            StringTokenizer st = new StringTokenizer(localizationDimensionString, ",");
            while (st.hasMoreTokens()) {
                String localization = st.nextToken();
                if (localization != null && localization.length() > 0) {
                    lm.getLocalizationDimensions().add(localization.trim());
                }
            }
        }
    }
}
