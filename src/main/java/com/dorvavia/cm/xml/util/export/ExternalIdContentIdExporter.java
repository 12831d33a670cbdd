/*
 * Writes a content id as two children of the given element: major, holding the major's name, and
 * externalid, holding the string from an ExternalIdGenerator. The referred content is loaded from
 * the server so that the generator can read it. Failure to load it becomes an
 * ExportFailureException, while failure to name the major falls back to its number.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exports a content identifier as its major and external ID.
 * 
 */
public class ExternalIdContentIdExporter implements ContentIdExporter {
    @SuppressWarnings("unused")
    protected final static String CLASS = ExternalIdContentIdExporter.class
            .getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    ReadOnlyCMServer server;
    /**
     * Defaults to DefaultExternalIdGenerator, which falls back to the content id string. Setting
     * ExistingExternalIdGenerator instead makes contents without an external id fail.
     */
    ExternalIdGenerator generator;

    public ExternalIdContentIdExporter(ReadOnlyCMServer server) {
        this.server = server;
        generator = new DefaultExternalIdGenerator();
    }

    public void setExternalIdGenerator(ExternalIdGenerator generator) {
        this.generator = generator;
    }

    public void exportContentId(Element contentIdElement, ContentId contentId) {
        try {
            Document doc = contentIdElement.getOwnerDocument();

            // Computed before any element is created and never throws CMException, since getMajor
            // handles that itself.
            String major = getMajor(server, contentId);

            Element majorElement = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "major");

            majorElement.appendChild(doc.createTextNode(major));

            contentIdElement.appendChild(majorElement);

            Element externalIdElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "externalid");

            // Loaded per call, so each exported id costs one server read. A CMException here
            // aborts after the major child has already been appended.
            ContentRead contentToExport = server.getContent(contentId);

            externalIdElement.appendChild(doc.createTextNode(
                    generator.generateExternalId(contentToExport)));

            contentIdElement.appendChild(externalIdElement);

        } catch (CMException e) {
            throw new ExportFailureException("Couldn't get external ID for content " + contentId,
                    e);
        }
    }

    /**
     * Resolves the major number to its name through the server. If the lookup throws a
     * CMException, the number itself is returned as text, so major 1 becomes "1".
     */
    public String getMajor(ReadOnlyCMServer server, ContentId contentId) {
        String major;
        
        try {
            major = server.getMajorInfo(contentId.getMajor()).getName();
        } catch (CMException e) {
            major = String.valueOf(contentId.getMajor());
        }
        
        return major;
    }
}
