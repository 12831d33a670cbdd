/*
 * Writes the parts of a content ID as child elements of a given id element, in the order major,
 * minor, version, external ID. Only defined parts are written: a major or minor of -1 and a
 * version of -2 are skipped. The version is read only from a VersionedContentId, and the external
 * ID only from an ExternalContentId with a non-null value. The major is written by name, looked up
 * on the server through getMajorName and cached per major number for the life of this exporter.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ReadOnlyCMServer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultContentIdExporter implements ContentIdExporter
{
    @SuppressWarnings("hiding")
    protected static final String CLASS = DefaultContentIdExporter.class
            .getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    ReadOnlyCMServer server;
    /**
     * Maps each major number to its major name. The map is never cleared, so each name is fetched
     * from the server once per major for this instance.
     */
    Map majorNameCache = new HashMap();

    public DefaultContentIdExporter(ReadOnlyCMServer server) {
        this.server = server;
    }

    public void exportContentId(Element idElement, ContentId contentId)
    {
        Document doc = idElement.getOwnerDocument();

        // -1 marks an undefined major or minor
        if (contentId.getMajor() != -1) {
            try {
                Element majorElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "major");
                // Example: an ID with major 1 and minor 42 gives <major> holding the name of major
                // 1, followed by <minor>42</minor>. The name lookup is the only step here that
                // calls the server.
                majorElement.appendChild(doc.createTextNode(getMajorName(contentId)));
                idElement.appendChild(majorElement);
            } catch (CMException e) {
                throw new ExportFailureException("Couldn't export content ID " +
                        contentId, e);
            }
        }

        if (contentId.getMinor() != -1) {
            Element minorElement = doc.createElementNS(
                    "http://www.dorvavia.com/dorvavia/cm/xmlio", "minor");
            minorElement.appendChild(doc.createTextNode(
                    String.valueOf(contentId.getMinor())));
            idElement.appendChild(minorElement);
        }

        if (contentId instanceof VersionedContentId) {
            long version = contentId.getVersion();

            // -2 marks an undefined version
            if (version != -2L) {
                Element versionElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "version");
                versionElement.appendChild(doc.createTextNode(
                        String.valueOf(version)));
                idElement.appendChild(versionElement);
            }
        }

        if (contentId instanceof ExternalContentId) {
            String externalId = ((ExternalContentId) contentId).getExternalId();

            if (externalId != null) {
                Element externalIdElement = doc.createElementNS(
                        "http://www.dorvavia.com/dorvavia/cm/xmlio", "externalid");
                externalIdElement.appendChild(doc.createTextNode(externalId));
                idElement.appendChild(externalIdElement);
            }
        }
    }

    /**
     * Returns the cached name when one is present; otherwise it asks the server for the MajorInfo
     * and stores its name. A null name is not remembered, because a null from the map reads as a
     * miss and triggers another lookup next time.
     */
    public String getMajorName(ContentId contentId) throws CMException {
        Integer major = new Integer(contentId.getMajor());
        String majorName = (String) majorNameCache.get(major);

        if (majorName == null) {
            MajorInfo majorInfo = server.getMajorInfo(major.intValue());
            majorName = majorInfo.getName();
            majorNameCache.put(major, majorName);
        }

        return majorName;
    }

}
