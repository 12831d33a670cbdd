/*
 * Exports a content as a content element holding only metadata, with no lists, references,
 * components or files. The element is attached to the batch element first, and then the metadata
 * exporter fills it in.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EmptyContentExporter implements ContentExporter {

    @SuppressWarnings("unused")
    protected final static String CLASS = EmptyContentExporter.class.getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Uses the default metadata exporter with its default external-id-based id exporters. No
     * setter is offered here to change it.
     */
    DefaultContentMetadataExporter metadataExporter;

    public EmptyContentExporter(ReadOnlyCMServer server) {
        metadataExporter = new DefaultContentMetadataExporter(server);
    }

    public void exportContent(Element batchElement,
            final ContentRead contentToExport)
    {
        Document doc = batchElement.getOwnerDocument();

        Element contentElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                "content");
        // Appended before metadata export, so if metadata export throws, an empty content element
        // is left in the batch.
        batchElement.appendChild(contentElement);

        metadataExporter.exportMetadata(contentElement, contentToExport);
    }

}
