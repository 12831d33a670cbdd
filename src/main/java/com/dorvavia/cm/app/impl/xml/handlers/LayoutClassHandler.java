/*
 * Reads a layoutClass element into a LayoutClassModel: the trimmed text is the required class
 * name, and contextName selects the context, defaulting to orchid when absent or empty, so callers
 * that key by context always get a non-empty key.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class LayoutClassHandler extends WidgetClassHandlerBase {
    protected static final String CLASS = LayoutClassHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    public LayoutClassModel handle(Element element) throws Exception {
        logger.entering(CLASS, "handle", new Object[] {element});

        try {
            String className =
                XMLDOMUtil.getTrimmedCharacterContent(element);

            if (className == null || className.length() == 0) {
                throw new SyntaxErrorException("No class name for layout");
            }

            String contextName =
                element.getAttribute("contextName");

            // Input templates and layouts both key layout classes by this value, so an omitted
            // contextName clashes with an explicit orchid entry.
            if (contextName == null || contextName.length() == 0) {
                contextName = "orchid";
            }

            LayoutClassModel lce = new LayoutClassModel();

            lce.setLayoutClass(className);
            lce.setContextName(contextName);

            return lce;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }
}
