/*
 * Contract for exporting one content as a new element under a batch element.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import org.w3c.dom.Element;

public interface ContentExporter {
	void exportContent(Element batch, ContentRead contentToExport);
}
