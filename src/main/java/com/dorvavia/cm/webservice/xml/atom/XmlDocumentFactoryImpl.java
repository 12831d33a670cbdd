/*
 * Creates an empty DOM document and fills it with the injected builder. The document is passed as
 * both parent and owner, so the builder's top element becomes the root.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.xml.XmlBuilder;
import com.dorvavia.common.xml.DOMUtil;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XmlDocumentFactoryImpl implements XmlDocumentFactory
{
    private final XmlBuilder xmlBuilder;

    public XmlDocumentFactoryImpl(XmlBuilder xmlBuilder) {
        this.xmlBuilder = xmlBuilder;
    }

    public Document createXmlDocument(Object object)
    {
        Document doc = null;
        try
        {
            doc = DOMUtil.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            // Wrapped unchecked, keeping the cause, so callers need not handle a checked
            // exception.
            throw new RuntimeException(e.getMessage(), e);
        }
        xmlBuilder.buildXml(doc, object, doc);
        return doc;
    }

}
