/*
 * Fills a content element with every part of one content, handing each part to its own pluggable
 * exporter through ExporterUtil. The six exporters are set through setters, normally by
 * ContentExporterFactory, and all of them must be present before exportContentContents runs.
 * Metadata goes first, then components, references, files and content lists, and finally the ACL,
 * which also uses the UserServer.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.user.server.UserServer;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class DefaultContentContentsExporter implements ContentContentsExporter {
	@SuppressWarnings("hiding")
	protected static final String CLASS = DefaultContentContentsExporter.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	ReadOnlyCMServer server;

	UserServer userServer;

	ComponentExporter componentExporter;

	ContentReferenceExporter contentReferenceExporter;

	FileExporter fileExporter;

	ContentMetadataExporter metadataExporter;

	ContentListExporter contentListExporter;

	AclExporter aclExporter;

	public DefaultContentContentsExporter(ReadOnlyCMServer server, UserServer userServer) {
		this.server = server;
		this.userServer = userServer;
	}

	public void setComponentExporter(ComponentExporter exporter) {
		this.componentExporter = exporter;
	}

	public void setContentReferenceExporter(ContentReferenceExporter exporter) {
		this.contentReferenceExporter = exporter;
	}

	public void setFileExporter(FileExporter exporter) {
		this.fileExporter = exporter;
	}

	public void setContentMetadataExporter(ContentMetadataExporter exporter) {
		this.metadataExporter = exporter;
	}

	public void setContentListExporter(ContentListExporter exporter) {
		this.contentListExporter = exporter;
	}

	public void setAclExporter(AclExporter exporter) {
		this.aclExporter = exporter;
	}

	public void exportContentContents(Element contentElement, ContentRead contentToExport) {
		// Checked on every call, so a partly wired exporter fails with IllegalStateException
		// before anything is written to the element.
		if (componentExporter == null ||
				contentReferenceExporter == null 
				|| fileExporter == null || metadataExporter == null
				|| contentListExporter == null || aclExporter == null)
			throw new IllegalStateException("Can't export yet, exporters not supplied");

		// These helpers run in a fixed order; reordering them changes the order in which their
		// output reaches contentElement.
		ExporterUtil.exportMetadata(contentElement, contentToExport, metadataExporter);

		ExporterUtil.exportComponents(contentElement, contentToExport, componentExporter);

		ExporterUtil.exportContentReferences(contentElement, contentToExport, contentReferenceExporter);

		ExporterUtil.exportFiles(contentElement, contentToExport, fileExporter);

		ExporterUtil.exportContentLists(contentElement, contentToExport, contentListExporter);

		ExporterUtil.exportAcl(contentElement, contentToExport, aclExporter, userServer);
	}
}
