/*
 * Builds a fully wired DefaultContentContentsExporter from the two servers given at construction.
 * createNewExporter creates fresh component, reference, file, metadata, list, list-entry and ACL
 * exporters. It hands one ContentIdExporter to every part that writes content IDs and connects all
 * the parts to the new contents exporter. The list-entry exporter is given that same contents
 * exporter back, so the reference metadata of list entries is exported by the same pipeline as the
 * content itself. The no-argument variant uses an ExternalIdContentIdExporter bound to the server.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Logger;

/**
 * Creates content contents exporters wired up with the default
 * exporter implementations.
 */
public class ContentExporterFactory {
    @SuppressWarnings("hiding")
    protected static final String CLASS = ContentExporterFactory.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    UserServer userServer;

    ReadOnlyCMServer server; 

    /**
     * Set only through setContentIdExporter. createNewExporter(ContentIdExporter) uses its
     * parameter, which shadows this field.
     */
    ContentIdExporter contentIdExporter;
    /**
     * This field and the ones below hold the parts made by the most recent createNewExporter call.
     * Each call replaces them, but exporters built earlier keep the parts they were given.
     */
    ComponentExporter componentExporter;
    DefaultContentReferenceExporter contentReferenceExporter;
    FileExporter fileExporter;
    DefaultContentMetadataExporter contentMetadataExporter;
    DefaultContentListExporter contentListExporter;
    DefaultContentListEntryExporter contentListEntryExporter;

    protected ContentExporterFactory(ReadOnlyCMServer server, UserServer userServer) {
        this.server = server;
        this.userServer = userServer;
    }

    /**
     * Each call returns a new factory, so no instance is shared between callers.
     */
    public static ContentExporterFactory getInstanceFor(ReadOnlyCMServer server, UserServer userServer) {
        return new ContentExporterFactory(server, userServer);
    }

    /**
     * Set the content ID exporter to use.
     */
    public void setContentIdExporter(ContentIdExporter contentIdExporter) {
        this.contentIdExporter = contentIdExporter;
    }

    /**
     * Creates a new content contents exporter that exports content IDs
     * with an external ID content ID exporter.
     */
    public ContentContentsExporter createNewExporter() {
        return createNewExporter(
                new ExternalIdContentIdExporter(server));
    }

    /**
     * The given ContentIdExporter is used for metadata content IDs, security parent IDs, reference
     * targets and the referred IDs of list entries.
     */
    public DefaultContentContentsExporter createNewExporter(ContentIdExporter contentIdExporter) {
        componentExporter = new DefaultComponentExporter();
        contentReferenceExporter = new DefaultContentReferenceExporter(server);
        fileExporter = new Base64FileExporter();
        contentMetadataExporter = new DefaultContentMetadataExporter(server);
        contentMetadataExporter.setContentIdExporter(contentIdExporter);
        contentMetadataExporter.setSecurityParentIdExporter(contentIdExporter);
        contentListExporter = new DefaultContentListExporter(server, userServer);
        contentListEntryExporter = new DefaultContentListEntryExporter(server, userServer);
        contentListExporter.setEntryExporter(contentListEntryExporter);

        DefaultContentContentsExporter exporter = new DefaultContentContentsExporter(server, userServer);

        exporter.setComponentExporter(componentExporter);
        contentReferenceExporter.setContentIdExporter(contentIdExporter);
        exporter.setContentReferenceExporter(contentReferenceExporter);
        exporter.setFileExporter(fileExporter);
        exporter.setContentMetadataExporter(contentMetadataExporter);
        exporter.setContentListExporter(contentListExporter);

        // Closes the loop: list entries that carry reference metadata are exported through this
        // same contents exporter, which can in turn reach further content lists.
        contentListEntryExporter.setMetadataExporter(exporter);
        contentListEntryExporter.setContentIdExporter(contentIdExporter);

        // The ACL exporter is the only part not kept in a factory field.
        exporter.setAclExporter(new DefaultAclExporter(userServer));

        return exporter;
    }
}
