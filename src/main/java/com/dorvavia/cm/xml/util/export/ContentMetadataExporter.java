package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import org.w3c.dom.Element;

/**
 * Contract for writing the metadata part of a content.
 */
public interface ContentMetadataExporter {
	/**
	 * Export metadata to the supplied content element.
	 */
	void exportMetadata(Element contentElement, ContentRead content);
}
