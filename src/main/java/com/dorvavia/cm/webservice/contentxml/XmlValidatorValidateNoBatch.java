/*
 * Parses content XML and checks only its root element, which must have the tag name content and
 * the xmlio namespace; otherwise InvalidContentXmlException is raised. A fresh DocumentBuilder is
 * taken from the factory on each call, and the parsed document is returned for outer validators to
 * inspect further.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.common.Factory;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlValidatorValidateNoBatch implements XmlValidator {
    private Factory<DocumentBuilder> _documentBuilderFactory;

    public XmlValidatorValidateNoBatch(Factory<DocumentBuilder> documentBuilderFactory) {
        _documentBuilderFactory = documentBuilderFactory;
    }

    public Document validateContentXML(InputStream in) throws IOException,
            CMException, InvalidContentXmlException {
        Document doc = null;
        try {
            // SAX parse errors become InvalidContentXmlException, while an IOException from
            // reading the stream passes through unchanged.
            doc = _documentBuilderFactory.create().parse(in);
        } catch (SAXException e) {
            throw new InvalidContentXmlException("Failed to parse xml.", e);
        }

        Element root = doc.getDocumentElement();

        // getTagName includes any prefix, so a root written as p:content fails this check even
        // when it is in the right namespace.
        String rootTagName = root.getTagName();

        if (!"content".equals(rootTagName)) {
            throw new InvalidContentXmlException("Root element was a '"
                    + rootTagName + "' tag, expected a content tag");
        }

        if (!"http://www.dorvavia.com/dorvavia/cm/xmlio".equals(root.getNamespaceURI())) {
            throw new InvalidContentXmlException("Name space was '"
                    + root.getNamespaceURI() + "' expected '"
                    + "http://www.dorvavia.com/dorvavia/cm/xmlio" + "'");
        }

        return doc;
    }
}
