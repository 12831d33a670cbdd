/*
 * Contract for writing one content list belonging to a content into that content's XML element.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;

import org.w3c.dom.Element;

public interface ContentListExporter {
	void exportContentList(Element contentElement,
			ContentList contentList, ContentRead content);

}
