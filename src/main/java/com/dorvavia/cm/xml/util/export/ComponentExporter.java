/*
 * Contract for writing one component of a content, identified by group and name, into its XML
 * element.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.client.ContentRead;

import org.w3c.dom.Element;

public interface ComponentExporter
{
    void exportComponent (Element contentElement, String group, String name,
            ContentRead contentWithComponent);
}
