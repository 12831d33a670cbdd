/*
 * Chooses per content how its id is written: by the external-id exporter when the content has an
 * external id, otherwise by the default exporter. The content is loaded once here to decide, and
 * the external path loads it again inside its own exporter.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Exports a content id either as external id or regular using the other
 * exporters, depending on whether it has external id.
 */
public class OptionalExternalContentIdExporter implements ContentIdExporter {
    final protected static String CLASS = OptionalExternalContentIdExporter.class
            .getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    ReadOnlyCMServer server;

    /**
     * Both exporters are fixed at construction and no setters are offered.
     */
    ContentIdExporter externalIdExporter;
    ContentIdExporter defaultIdExporter;

    public OptionalExternalContentIdExporter(ReadOnlyCMServer server) {
        this.server = server;
        this.externalIdExporter = new ExternalIdContentIdExporter(server);
        this.defaultIdExporter = new DefaultContentIdExporter(server);
    }

    public void exportContentId(Element element, ContentId contentId) {
        try {
            ContentRead content = server.getContent(contentId);
    
            // Only the presence of the ExternalContentId object is tested. An object holding a
            // null string still takes the external path, where the generator falls back to the
            // content id string.
            if (content.getExternalId() != null) {
                externalIdExporter.exportContentId(element, contentId);
            } else {
                defaultIdExporter.exportContentId(element, contentId);
            }
        } catch (CMException e) {
            throw new ExportFailureException("Couldn't check external ID for " + contentId, e);
        }
    }
}
