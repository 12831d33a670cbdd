/*
 * Contract for writing a content reference, identified by group and name, into a content's XML
 * element.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import org.w3c.dom.Element;

public interface ContentReferenceExporter {
	void exportContentReference(Element contentElement, String group,
			String name, ContentRead contentWithReference);
}
