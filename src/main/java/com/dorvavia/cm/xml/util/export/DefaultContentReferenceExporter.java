/*
 * Writes one named content reference as a contentref element carrying group and name attributes,
 * with a nested contentid filled by a ContentIdExporter. References that resolve to null are
 * skipped silently. No id exporter is created here: setContentIdExporter must be called before
 * exportContentReference, or the call to the unset exporter fails.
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
 * Exports a content reference as a contentref structure holding a contentid
 * element written by the configured content ID exporter.
 * 
 */
public class DefaultContentReferenceExporter implements
        ContentReferenceExporter
{
    @SuppressWarnings("unused")
    protected final static String CLASS = DefaultContentReferenceExporter.class
            .getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    ReadOnlyCMServer cmServer;
    /**
     * Starts null. Only the setter assigns it.
     */
    ContentIdExporter contentIdExporter;

    public DefaultContentReferenceExporter(ReadOnlyCMServer cmServer) {
        this.cmServer = cmServer;
    }

    public void setContentIdExporter(ContentIdExporter exporter) {
        contentIdExporter = exporter;
    }

    public void exportContentReference(Element contentElement, String group,
            String name, ContentRead contentWithReference)
    {
        try {
            Document doc = contentElement.getOwnerDocument();

            // A null result means the group/name pair holds no reference, and nothing is written.
            ContentId referred = contentWithReference
                    .getContentReference(group, name);

            if (referred != null) {
                Element contentRefElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentref");
                contentRefElement.setAttribute("group", group);
                contentRefElement.setAttribute("name", name);

                Element contentIdElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");
                // The contentid child is attached before it is filled. The contentref is appended
                // to the content only after the id exporter returns, so a failure leaves no
                // half-written reference.
                contentRefElement.appendChild(contentIdElement);

                contentIdExporter.exportContentId(contentIdElement, referred);

                contentElement.appendChild(contentRefElement);
            }

        } catch (CMException e) {
            // The message carries group, name and source content id. For example, group "g" and
            // name "n" read "content reference g:n from" followed by the content id.
            throw new ExportFailureException(
                    "Couldn't export content reference " + group + ":" + name
                            + " from " + contentWithReference.getContentId(), e);
        }
    }
}
