/*
 * Checks that a widget class named in a template can be loaded and instantiated, and that it
 * implements the interface matching its element. checkClass loads the class through the current
 * thread's context class loader, creates an instance with its no-argument constructor and casts
 * it. Most failures become a SyntaxErrorException, while a missing class only logs a warning.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WidgetClassHandlerBase {
    protected static final String CLASS = WidgetClassHandlerBase.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public void checkClass(String nodeName, String widgetClassName)
            throws Exception {
        logger.entering(CLASS, "checkClass", new Object[] { nodeName,
                widgetClassName});
        try {
            PolicyWidget widget;

            try {
                // Class.forName with initialize set to true runs static initializers, so errors
                // there surface in the catch blocks below; the instance is used only for the cast.
                Object widgetObj = Class.forName(widgetClassName, true, Thread
                        .currentThread().getContextClassLoader())
                        .newInstance();

                // The cast target follows the element name: editor to Editor, viewer to Viewer,
                // layoutClass to Layout, anything else to PolicyWidget. For example, a viewer
                // element naming a class that implements only Editor throws ClassCastException,
                // reported as "is not instance of viewer".
                if (nodeName.equals(TemplateDefinitionHandler.TAG_EDITOR))
                    widget = (Editor) widgetObj;
                else if (nodeName.equals(TemplateDefinitionHandler.TAG_VIEWER))
                    widget = (Viewer) widgetObj;
                else if (nodeName
                        .equals(TemplateDefinitionHandler.TAG_LAYOUT_CLASS))
                    widget = (Layout) widgetObj;
                else {
                    widget = (PolicyWidget) widgetObj;
                }

            } catch (InstantiationException ie) {
                logger.logp(Level.WARNING, CLASS, "checkClass",
                        "Caught instantiation exception when trying to instantiate "
                                + widgetClassName, ie);
                throw new SyntaxErrorException("Can not instantiate "
                        + widgetClassName);
            } catch (IllegalAccessException iae) {
                logger.logp(Level.WARNING, CLASS, "checkClass",
                        "Caught illegal acces exception when trying to instantiate "
                                + widgetClassName, iae);
                throw new SyntaxErrorException(
                        "Illegal access exception when trying to instantiate "
                                + widgetClassName);
            } catch (ClassNotFoundException cnfe) {
                // No exception is thrown here: the check passes when the class is absent from the
                // importer's class path, and the warning reminds that it must be present in the
                // webapp.
                logger.logp(Level.WARNING, CLASS, "checkClass", "Class "
                        + widgetClassName + " was not found in importer classpath. "
                        + "This is not required, but make sure it is present in the webapp.");
            } catch (ClassCastException cce) {
                throw new SyntaxErrorException("Class " + widgetClassName
                        + " is not instance of " + nodeName);
            } catch (UnsupportedClassVersionError e) {
            	// This catch must come before the Throwable one because
            	// UnsupportedClassVersionError is itself a Throwable; it throws without logging.
            	throw new SyntaxErrorException("Widget class " + widgetClassName + " was compiled with an incompatible java compiler version");
            } catch (Throwable t) {
                logger.logp(Level.WARNING, CLASS, "checkClass",
                        "Caught throwable when trying to instantiate "
                                + widgetClassName, t);
                throw new SyntaxErrorException("Widget class " + widgetClassName
                    + " could not be instantiated. Perhaps it includes imports of classes "
                    + "not part of the importer classpath");
            }
        } finally {
            logger.exiting(CLASS, "checkClass");
        }
    }
}
