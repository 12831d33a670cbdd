/*
 * Writes one content-list entry as an <entry> element. The entry holds a <metadata> block with the
 * entry's position and, when the reference names a referred content, a <referredContent> block
 * with that content ID. If the reference also has a reference-metadata content ID, that content is
 * fetched from the server and written into the same entry by a ContentContentsExporter, and the
 * entry is marked withMetadata="true". The constructor installs default ID and contents exporters;
 * ContentExporterFactory replaces both through the setters.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultContentListEntryExporter implements ContentListEntryExporter
{
    protected static Logger LOG = LogUtil.getLog();

    ReadOnlyCMServer server;

    ContentIdExporter contentIdExporter;

    ContentContentsExporter metadataExporter;

    public DefaultContentListEntryExporter(ReadOnlyCMServer server, UserServer userServer)
    {
        this.server = server;

        contentIdExporter = new ExternalIdContentIdExporter(server);
        // Until setMetadataExporter replaces it, this default has none of its part exporters set,
        // so an entry with reference metadata fails with IllegalStateException.
        metadataExporter = new DefaultContentContentsExporter(server, userServer);
    }

    public void setContentIdExporter(ContentIdExporter contentIdExporter)
    {
        this.contentIdExporter = contentIdExporter;
    }

    public void setMetadataExporter(ContentContentsExporter metadataExporter)
    {
        this.metadataExporter = metadataExporter;
    }

    public void exportContentListEntry(Element contentListElement,
            ContentListRead contentList, ContentRead content,
            int position)
    {
        try {
            Document doc = contentListElement.getOwnerDocument();

            ContentReference reference = contentList.getEntry(position);

            Element entryElement =
                doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio", "entry");

            Element entryMetadata = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "metadata");
            entryElement.appendChild(entryMetadata);

            Element positionElement = doc.createElementNS("http://www.dorvavia.com/dorvavia/cm/xmlio",
                    "position");
            entryMetadata.appendChild(positionElement);
            // Example: position 3 produces <position>3</position>; the value is the index passed
            // in, not one read back from the reference.
            positionElement.appendChild(doc.createTextNode(String.valueOf(position)));

            ContentId id = reference.getReferredContentId();

            if (id != null) {
                Element referredContentElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "referredContent");

                entryMetadata.appendChild(referredContentElement);

                Element contentIdElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentid");

                referredContentElement.appendChild(contentIdElement);

                contentIdExporter.exportContentId(contentIdElement, id);
            }

            ContentId metadataId = reference.getReferenceMetaDataId();

            if (metadataId != null) {
                entryElement.setAttribute("withMetadata", "true");

                ContentRead metadata = server.getContent(metadataId);

                // The metadata content's parts go directly into the entry element, beside the
                // <metadata> block rather than inside it.
                metadataExporter.exportContentContents(entryElement, metadata);
            }

            // Appended only once fully built. A CMException from getEntry or getContent is wrapped
            // and leaves the list element without this entry.
            contentListElement.appendChild(entryElement);
        } catch (CMException e) {
            throw new ExportFailureException("Couldn't export content list entry", e);
        }
    }
}
