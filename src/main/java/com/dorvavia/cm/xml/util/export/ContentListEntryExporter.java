/*
 * Contract for writing the entry at a given position of a content list into that list's XML
 * element.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentListRead;

import org.w3c.dom.Element;

public interface ContentListEntryExporter
{
    void exportContentListEntry(Element contentListElement,
            ContentListRead contentList, ContentRead content,
            int position);
}
