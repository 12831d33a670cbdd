/*
 * Exports a content reference as a contentref element with group and name attributes and a nested
 * contentid. The referred id is written by a ContentIdExporter that defaults to an
 * ExternalIdContentIdExporter. A reference that resolves to null produces no element, and
 * CMException is rethrown as ExportFailureException with the group, name and source content in the
 * message.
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
 * Exports content references, identifying the referred content by its
 * external ID by default.
 * 
 */
public class ExternalIdContentReferenceExporter implements ContentReferenceExporter {

    @SuppressWarnings("unused")
    protected final static String CLASS = ExternalIdContentReferenceExporter.class.getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    ReadOnlyCMServer cmServer;
    ContentIdExporter contentIdExporter;

    public ExternalIdContentReferenceExporter(ReadOnlyCMServer cmServer) {
        this.cmServer = cmServer;
        // Unlike DefaultContentReferenceExporter, a working id exporter exists from construction;
        // the setter only replaces it.
        contentIdExporter = new ExternalIdContentIdExporter(cmServer);
    }

    public void setContentIdExporter(ContentIdExporter exporter) {
        contentIdExporter = exporter;
    }

    public void exportContentReference(Element contentElement,
            String group, String name, ContentRead contentWithReference)
    {
        try {
            Document doc = contentElement.getOwnerDocument();

            ContentId referred = contentWithReference.getContentReference(
                    group, name);

            // Null means no reference is stored under group and name, so nothing is appended.
            if (referred != null) {
                Element contentRefElement = doc
                        .createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
                contentRefElement.setAttribute("group", group);
                contentRefElement.setAttribute("name", name);

                Element contentIdElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
                contentRefElement.appendChild(contentIdElement);

                contentIdExporter.exportContentId(contentIdElement, referred);

                // Attached only after the id is written, so an id export failure leaves the
                // content element unchanged.
                contentElement.appendChild(contentRefElement);
            }

        } catch (CMException e) {
            throw new ExportFailureException("Couldn't export content reference " + group + ":" + name + " from "
                    + contentWithReference.getContentId(), e);
        }
    }

}
