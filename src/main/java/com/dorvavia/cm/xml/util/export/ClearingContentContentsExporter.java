/*
 * Decorates another ContentContentsExporter: the wrapped exporter fills the content element first,
 * and this class then marks that element with clear="true".
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ClearingContentContentsExporter implements
        ContentContentsExporter
{
    @SuppressWarnings("hiding")
    protected static final String CLASS = ClearingContentContentsExporter.class
            .getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    ContentContentsExporter exporter;

    public ClearingContentContentsExporter(ContentContentsExporter wrapped)
    {
        this.exporter = wrapped;
    }

    public void exportContentContents(Element contentElement, ContentRead content)
    {
        exporter.exportContentContents(contentElement, content);

        // Set after the wrapped exporter runs, so this value replaces any clear attribute that
        // exporter may have written.
        contentElement.setAttribute("clear", "true");
    }
}
