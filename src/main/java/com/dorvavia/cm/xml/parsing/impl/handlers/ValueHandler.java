/*
 * Sets one property on a policy from a value element: the name attribute selects the property and
 * the element's character content becomes its value.
 */
package com.dorvavia.cm.xml.parsing.impl.handlers;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/** 
 * Handler for value elements, which set component values
 */
public class ValueHandler
    implements PolicyElementHandler, RegisteredHandler
{
    protected final static String CLASS = ValueHandler.class.getName();
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * The handler needs nothing from the importer, so init does nothing.
     */
    public void init(XMLImporter ud)
    {
    }

    public void handle(Element e, Policy p)
        throws SyntaxErrorException, CMException, 
               NoSuchMethodException, InvocationTargetException
    {
        String propertyName = e.getAttribute("name");
        if(propertyName == null)
            throw new IllegalArgumentException("Must supply a property name for the " +
                                               "value");
        String value = XMLDOMUtil.getCharacterContent(e);

        logger.logp(Level.FINER, CLASS, "endElement", "Setting component value", 
                    new Object[] { p, propertyName, value });
        // Conversion and lookup of the property are left to XMLImporter.setProperty, and its
        // failures propagate through the checked exceptions declared on handle.
        XMLImporter.setProperty(p, propertyName, value);
    }
}
