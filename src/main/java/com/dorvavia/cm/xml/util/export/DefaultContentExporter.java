/*
 * Wraps one content in a new <content> element, fills it through a ContentContentsExporter and
 * appends it to the batch. By default the contents exporter comes from ContentExporterFactory;
 * setContentsExporter replaces it. setClearFlag adds clear="true" to every element exported
 * afterwards.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Exports a single content as XML.
 */
public class DefaultContentExporter implements ContentExporter {
    @SuppressWarnings("hiding")
    protected static final String CLASS = DefaultContentExporter.class
            .getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    boolean clearFlag;

    ContentContentsExporter exporter;

    ReadOnlyCMServer server;

    public DefaultContentExporter(ReadOnlyCMServer server, UserServer userServer)
    {
        this.server = server;

        ContentExporterFactory factory = ContentExporterFactory
                .getInstanceFor(server, userServer);

        exporter = factory.createNewExporter();
    }

    public void setContentsExporter(ContentContentsExporter exporter) {
        this.exporter = exporter;
    }

    public void setClearFlag(boolean value) {
        this.clearFlag = value;
    }

    public void exportContent(Element batch, ContentRead contentToExport) {
        // Created in the batch's own document, because DOM nodes can only be appended within the
        // document that created them.
        Element contentElement = batch.getOwnerDocument().createElementNS(
                "http://www.dorvavia.com/dorvavia/cm/xmlio", "content");

        exporter.exportContentContents(contentElement, contentToExport);

        if (clearFlag) {
            contentElement.setAttribute("clear", "true");
        }

        // Appended only after filling succeeds, so a failing export leaves no partial content
        // element in the batch.
        batch.appendChild(contentElement);
    }
}
