package com.dorvavia.cm.webservice.contentxml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sets the clear attribute of the content element to true if the attribute is not already set.
 */
public class ContentXmlTransformerClearContent implements XmlTransformer
{
    /**
     * An explicit value, including "false", is kept. Only a missing attribute is set.
     */
    public void transform(Document document) throws InvalidContentXmlException
    {
        Element root = document.getDocumentElement();
        if (!root.hasAttribute("clear")) {
            root.setAttribute("clear", "true");
        }
    }
}
