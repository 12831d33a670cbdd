/*
 * Contract for filling an existing content element with everything exported for one content.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import org.w3c.dom.Element;

public interface ContentContentsExporter {
	void exportContentContents(Element contentElement, ContentRead content);
}
