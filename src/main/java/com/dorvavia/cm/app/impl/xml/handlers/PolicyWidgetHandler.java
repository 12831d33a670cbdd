/*
 * Builds editor or viewer models from elements whose text is a widget class name and whose
 * optional contextName attribute names a context. The shared handle method chooses the model type
 * from the element's node name, and the two public entry points cast its result to the type they
 * return.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.PolicyWidgetModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class PolicyWidgetHandler extends WidgetClassHandlerBase {
    @SuppressWarnings("unused")
    protected static final String CLASS = PolicyWidgetHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public PolicyWidgetHandler() {
    }

    public EditorModel handleEditor(Element element)
            throws Exception {
        // Passing a viewer element here makes this cast throw ClassCastException, so callers must
        // match the entry point to the element name.
        return (EditorModel) handle(element);
    }

    public ViewerModel handleViewer(Element element)
            throws Exception {
        return (ViewerModel) handle(element);
    }

    protected PolicyWidgetModel handle(Element element)
            throws Exception {
        logger.entering(CLASS, "handle", new Object[] { element});
        try {
            String nodeName = element.getNodeName();
            String className = XMLDOMUtil.getTrimmedCharacterContent(element);
    
            // The class name is checked before the node name, so an unknown element with empty
            // text reports a missing class name rather than an invalid element.
            if (className == null || className.length() == 0) {
                throw new SyntaxErrorException("Missing class name for " + nodeName);
            }
                
            String contextName = element.getAttribute("contextName");
    
            if (contextName == null || contextName.length() == 0) {
                // Default context used whenever contextName is absent or empty.
                contextName = "orchid";
            }
    
            if (nodeName.equals("editor")) {
                EditorModel ee = new EditorModel();
                ee.setEditorClass(className);
                ee.setContextName(contextName);
                return ee;
            } else if (nodeName.equals("viewer")) {
                ViewerModel ve = new ViewerModel();
                ve.setViewerClass(className);
                ve.setContextName(contextName);
                return ve;
            } else {
                throw new SyntaxErrorException("Invalid element: " + nodeName);
            }
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }
}
