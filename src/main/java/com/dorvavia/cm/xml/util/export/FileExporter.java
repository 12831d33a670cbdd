/*
 * Contract for writing one file of a content into the export and recording it under the content
 * element.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.ContentRead;

import org.w3c.dom.Element;

public interface FileExporter {
    public void exportFile(Element contentElement,
            ContentFileInfo file, ContentRead contentWithFile);
}
