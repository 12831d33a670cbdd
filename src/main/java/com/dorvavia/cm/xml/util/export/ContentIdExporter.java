package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;

import org.w3c.dom.Element;

/**
 * Allows export of a content id in any desired way.
 */
public interface ContentIdExporter
{
    /**
     * Export the supplied content ID, appending the export
     * to the supplied idElement.
     */
    void exportContentId(Element idElement, ContentId contentId);
}
