/*
 * Writes one content object to a servlet response as XML of the content+xml media type. The
 * charset comes from the negotiated Accept range, or else from the response's own encoding. That
 * same value is used for the Content-Type header and for serializing the document. The exporter
 * fills a fresh DOM under a "content" root, and XmlDocumentWriter turns it into text.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.webservice.contenttypes.SelectedType;
import com.dorvavia.cm.xml.util.export.ContentContentsExporter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.common.xml.DOMUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Logger;

import javax.servlet.ServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentWriterXml
{
    protected static Logger LOG = LogUtil.getLog();

    DocumentBuilder _documentBuilder;

    ContentContentsExporter _contentExporter;

    XmlDocumentWriter _documentWriter;

    /**
     * Leaves every collaborator null, so such an instance works only after code in this package
     * sets the fields.
     */
    ContentWriterXml()
    {
    }
    
    public ContentWriterXml(ContentContentsExporter exporter,
            XmlDocumentWriter documentWriter)
    {
        _contentExporter = exporter;
        _documentWriter = documentWriter;

        try {
            // The builder is created once per writer and reused for every response; a
            // configuration failure surfaces as an unchecked exception.
            _documentBuilder = DOMUtil.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Could not create document builder", e);
        }
    }

    public void writeContent(ContentRead content, ServletResponse response, SelectedType selectedType)
            throws IOException
    {
        String charSet = selectedType.getAcceptHeader().getCharSet();
        
        if (charSet == null) {
            charSet = response.getCharacterEncoding();
        }
        
        StringBuilder contentType = new StringBuilder("application/dorvavia-content+xml");
        contentType.append(";charset="); 
        contentType.append(charSet);
        
        
        // The content type with charset must be set before getWriter is called, because the
        // servlet container fixes the writer's encoding at that point.
        response.setContentType(contentType.toString());

        Writer writer = response.getWriter();
        
        Document doc = _documentBuilder.newDocument();

        Element contentElement = doc.createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        doc.appendChild(contentElement);

        _contentExporter.exportContentContents(contentElement, content);

        _documentWriter.writeDocument(doc, writer, charSet);
    }

    public boolean isAcceptableContentType(ContentRead content, String contentType)
    {
        // A null or empty type counts as acceptable; otherwise a trimmed, case-insensitive prefix
        // test lets parameters follow, so "Application/dorvavia-content+xml; charset=UTF-8" is
        // accepted.
        if (!StringUtil.isEmpty(contentType) &&
            !contentType.trim().toLowerCase().startsWith("application/dorvavia-content+xml")) {
            return false;
        }
        else {
            return true;
        }
    }
        
}
