/*
 * Writes one content component as a namespaced "component" element and appends it to the given
 * content element. The element carries name and group attributes and holds the component value as
 * text. exportComponent reads the value from the content and delegates element building to
 * createComponent, converting CMException into ExportFailureException. Both methods log entry and
 * exit through the class logger.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.xml.util.ContentXMLUtil;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SimpleComponentExporter implements ComponentExporter
{

    protected final static String CLASS = SimpleComponentExporter.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    public void exportComponent(Element contentElement, String group, String name, ContentRead contentWithComponent)
    {
        logger.entering(CLASS, "createComponent", new Object [] {
            contentElement, group, name, contentWithComponent
        });

        try
        {
            // The element is built from the content element's own owner document, because a DOM
            // node can only be appended inside the document that created it.
            Element elt = createComponent(contentElement.getOwnerDocument(), group, name, contentWithComponent
                    .getComponent(group, name));
            contentElement.appendChild(elt);
        }
        catch (CMException e)
        {
            throw new ExportFailureException("Couldn't export component " + group + ":" + name + " from "
                    + contentWithComponent.getContentId(), e);
        }
        finally
        {
            // Exit is logged even when reading the component throws.
            logger.exiting(CLASS, "createComponent");
        }
    }

    public Element createComponent(Document document, String componentGroup, String componentName, String componentValue)
    {
        logger.entering(CLASS, "createComponent", new Object [] {
            componentGroup, componentName, componentValue
        });

        Element elt = null;

        try
        {
            elt = document.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "component");

            elt.setAttribute("name", componentName);
            elt.setAttribute("group", componentGroup);
            // The value is the element's only child, a single text node, after
            // ContentXMLUtil.stripIllegalCharacters has processed it.
            elt.appendChild(document.createTextNode(ContentXMLUtil.stripIllegalCharacters(componentValue)));
        }
        finally
        {
            // Exit is logged even if element creation throws, in which case elt is still null.
            logger.exiting(CLASS, "createComponent", elt);
        }

        return elt;
    }
}
