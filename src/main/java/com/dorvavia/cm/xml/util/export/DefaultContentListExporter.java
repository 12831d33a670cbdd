/*
 * Writes a content's list into the export XML as one contentlist element, handing each position to
 * an entry exporter. The entry exporter fills the element before it is attached to the content
 * element. An empty or null list writes nothing. Any CMException becomes an unchecked
 * ExportFailureException.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultContentListExporter implements ContentListExporter {
    @SuppressWarnings("unused")
    protected final static String CLASS = DefaultContentListExporter.class
            .getName();
    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Kept from construction but not read by the methods here.
     */
    ReadOnlyCMServer server;
    /**
     * By default a DefaultContentListEntryExporter built from the same servers; setEntryExporter
     * replaces it.
     */
    ContentListEntryExporter entryExporter;

    public DefaultContentListExporter(ReadOnlyCMServer server,
            UserServer userServer) {
        this.server = server;
        entryExporter = new DefaultContentListEntryExporter(server, userServer);
    }

    /**
     * Call this before exporting; lists already exported keep what the earlier exporter wrote.
     */
    public void setEntryExporter(ContentListEntryExporter exporter) {
        entryExporter = exporter;
    }

    public void exportContentList(Element contentElement,
            ContentList contentList,
            ContentRead contentWithContentList)
    {
        try {
            // The element is added only for a non-empty list, so the XML never holds an empty
            // contentlist.
            if (contentList != null && contentList.size() > 0) {
                Document doc = contentElement.getOwnerDocument();
                Element contentListElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "contentlist");

                String group = contentList.getContentListStorageGroup();
                // The group is written only when it differs from the storage group of the owning
                // content's default list. For example, exporting list group "b" from content whose
                // default list is in "a" gives group="b". Exporting the default list itself writes
                // no group attribute.
                if (group != null && !group.equals(contentWithContentList
                        .getContentList().getContentListStorageGroup()))
                {
                    contentListElement.setAttribute("group", group);
                }

                // Positions run from 0 to size-1, so entries keep their list order in the XML.
                for (int position = 0; position < contentList.size(); position++) {
                    entryExporter
                            .exportContentListEntry(contentListElement,
                                    contentList,
                                    contentWithContentList,
                                    position);
                }

                // Appended after all entries are written, so a failing entry leaves no partial
                // contentlist in the content element.
                contentElement.appendChild(contentListElement);
            }
        } catch (CMException e) {
            throw new ExportFailureException(
                    "Couldn't export content list", e);
        }
    }

}
