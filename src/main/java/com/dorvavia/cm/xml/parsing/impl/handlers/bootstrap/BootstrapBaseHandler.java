package com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap;

import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.util.impl.XMLDOMUtil;

import org.w3c.dom.Element;

/**
 * Base class for the bootstrap element handlers, with helpers for reading
 * required attributes, text values and child nodes.
 */
public class BootstrapBaseHandler {
    /**
     * Fetches an element attribute. Throws a {@link SyntaxErrorException} if the requested attribute was not found.
     */
    protected String getRequiredAttribute (Element e, String name) throws SyntaxErrorException
    {
        String value = XMLDOMUtil.getAttribute(e, name, null, false, null);

        // A missing attribute is a syntax error, and the message names both the attribute and the
        // element.
        if(value == null)
            throw new SyntaxErrorException(String.format("Required attribute '%s' missing for element '%s'!", name, e.getLocalName()));

        return value;
    }

    /**
     * Retrieves a elements inner text value. Throws a {@link SyntaxErrorException} if no inner text was found.
     */
    protected String getRequiredTextValue (Element e) throws SyntaxErrorException
    {
        String value = XMLDOMUtil.getText(e);

        if(value == null)
            throw new SyntaxErrorException(String.format("Text value missing for element '%s'!", e.getLocalName()));

        return value;
    }

    /**
     * Retrieves inner text of child node. Throws a {@link SyntaxErrorException} if no child was found.
     */
    protected String getRequiredChildNodeText (Element e, String child) throws SyntaxErrorException
    {
        // Only the child's presence is checked here.
        Element ret = XMLDOMUtil.extractSingleChild(child, e);

        if(ret == null)
            throw new SyntaxErrorException(String.format("Mandatory child node '%s' missing for element '%s'!", child, e.getLocalName()));


        // Unlike getRequiredTextValue, this text is returned without a null check.
        return XMLDOMUtil.getText(ret);
    }
}
