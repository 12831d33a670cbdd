/*
 * Sets one metadata component value on a Content from a "component" element. Both name and group
 * attributes are required, or a SyntaxErrorException naming the element is thrown. A non-empty
 * clear attribute stores a null value; otherwise the element's character content is stored. Entry
 * and exit are logged, and the exit log runs even on failure.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class MetaDataComponentHandler implements RegisteredHandler
{
    protected static final String CLASS = MetaDataComponentHandler.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public void init(XMLImporter importer)
    {}

    public void handle (Element element, Content content) throws CMException, SyntaxErrorException
    {
        logger.entering(CLASS, "handle", new Object[] {element, content});
        
        try {
            // get attributes
            if (!element.hasAttribute("name"))
                throw new SyntaxErrorException("Must supply a name attribute for the component value", element);
                
            if (!element.hasAttribute("group"))
                throw new SyntaxErrorException("Must supply a group attribute for the component value", element);

            String componentName = element.getAttribute("name");
            String componentGroup = element.getAttribute("group");
            // Any non-empty clear value counts, so clear="false" also clears. An absent attribute
            // reads as "" and does not clear.
            boolean clear = element.getAttribute("clear").length()>0;
            String value = null;
            // When clearing, value stays null and null is what setMetaDataComponent receives.
            if (!clear) {
                value = XMLDOMUtil.getCharacterContent(element);
            }

            logger.logp(Level.FINER, CLASS, "handle", "Setting meta data component value", new Object[] { componentGroup, componentName, value });

            content.setMetaDataComponent(componentGroup, componentName, value);
            
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }
}
