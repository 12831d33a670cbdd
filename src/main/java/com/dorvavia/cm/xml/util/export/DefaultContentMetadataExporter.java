/*
 * Builds the metadata block of an exported content: its own id, its input template's id and its
 * security parent's id, each written by a pluggable ContentIdExporter. The block ends up as the
 * first child of the content element. Because the server is asked for the input template, metadata
 * export needs a live read-only server. CMException is wrapped in ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DefaultContentMetadataExporter implements
        ContentMetadataExporter
{
    @SuppressWarnings("unused")
    final protected static String CLASS = ContentMetadataExporter.class
            .getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * All three id exporters start as the same ExternalIdContentIdExporter instance. Each setter
     * replaces only its own role.
     */
    ContentIdExporter contentIdExporter;
    ContentIdExporter inputTemplateIdExporter;
    ContentIdExporter securityParentIdExporter;
    ReadOnlyCMServer server;

    /**
     * The server is used here to resolve the input template and is handed to the default id
     * exporter.
     */
    public DefaultContentMetadataExporter(ReadOnlyCMServer server) {
        this.server = server;
        contentIdExporter = new ExternalIdContentIdExporter(server);
        inputTemplateIdExporter = contentIdExporter;
        securityParentIdExporter = contentIdExporter;
    }

    public void setContentIdExporter(ContentIdExporter exporter) {
        contentIdExporter = exporter;
    }

    public void setInputTemplateIdExporter(ContentIdExporter exporter) {
        inputTemplateIdExporter = exporter;
    }

    public void setSecurityParentIdExporter(ContentIdExporter exporter) {
        securityParentIdExporter = exporter;
    }

    public void exportMetadata(Element contentElement,
            ContentRead contentWithMetadata)
    {
        try {
            Document doc = contentElement.getOwnerDocument();

            // The contentid, input-template and security-parent children are appended in that
            // order, so importers see them in a fixed sequence.
            Element metadataElement = XMLExportUtil.getMetadataElement(contentElement);

            Element contentIdElement = doc
                    .createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
            contentIdExporter.exportContentId(contentIdElement,
                                              contentWithMetadata.getContentId());
            metadataElement.appendChild(contentIdElement);

            Element inputTemplateElement = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "input-template");
            // Attached before its id is written, unlike the other two children. Either order gives
            // the same result, because only the element's owner document is needed.
            metadataElement.appendChild(inputTemplateElement);

            // The input template is loaded so its own content id is exported rather than the id
            // stored on the content. If the server cannot load it, the CMException aborts the
            // whole metadata export.
            ContentRead inputTemplate = server.getContent(contentWithMetadata
                    .getInputTemplateId());
            inputTemplateIdExporter.exportContentId(inputTemplateElement,
                    inputTemplate.getContentId());

            Element securityParentElement = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "security-parent");
            securityParentIdExporter.exportContentId(securityParentElement,
                    contentWithMetadata.getSecurityParentId());
            metadataElement.appendChild(securityParentElement);

            // Make sure metadata element is first child of content element
            Node first = contentElement.getFirstChild();
            // insertBefore moves metadataElement ahead of any children other exporters already
            // added. An empty content element falls back to appendChild, because there is no node
            // to insert before.
            if (first != null) {
                contentElement.insertBefore(metadataElement, first);
            } else {
                contentElement.appendChild(metadataElement);
            }
        } catch (CMException e) {
            throw new ExportFailureException("Couldn't export metadata", e);
        }
    }
}
