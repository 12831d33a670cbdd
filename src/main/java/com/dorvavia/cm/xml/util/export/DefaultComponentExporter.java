/*
 * Writes one content component as a <component> element with name and group attributes and the
 * component value as text. exportComponent reads the value from the content and delegates to
 * createComponent, which only builds the element; attaching it is left to the caller. A
 * CMException while reading the value becomes an ExportFailureException naming the group, name and
 * content ID. Both methods log their entry and exit.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.xml.util.ContentXMLUtil;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultComponentExporter implements ComponentExporter
{
    @SuppressWarnings("hiding")
    protected static final String CLASS =
        DefaultComponentExporter.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public void exportComponent(Element contentElement, String group,
            String name, ContentRead contentWithComponent)
    {
        logger.entering(
                CLASS, "createComponent", new Object[]
                {contentElement, group, name, contentWithComponent});

        try {
            Element elt = createComponent(contentElement.getOwnerDocument(),
                    group, name, contentWithComponent.getComponent(group, name));
            contentElement.appendChild(elt);
        } catch (CMException e) {
            throw new ExportFailureException(
                    "Couldn't export component " + group + ":" + name + " from " +
                            contentWithComponent.getContentId(), e);
        } finally {
            // In a finally block so the exit is logged even when the read or the append fails.
            logger.exiting(CLASS, "createComponent");
        }
    }

    public Element createComponent(Document document,
            String componentGroup,
            String componentName,
            String componentValue)
    {
        logger.entering(
                CLASS, "createComponent", new Object[] {
                        componentGroup, componentName, componentValue});

        Element elt = null;

        try {
            elt = document.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio",
                "component");

            elt.setAttribute("name", componentName);
            elt.setAttribute("group", componentGroup);

            elt.appendChild(document.createTextNode(
                ContentXMLUtil.stripIllegalCharacters(componentValue)));
        } finally {
            // Logs the element as the result; it is still null if element creation threw.
            logger.exiting(CLASS, "createComponent", elt);
        }

        return elt;
    }

}
