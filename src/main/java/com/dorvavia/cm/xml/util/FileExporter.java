/*
 * Contract for writing a content's files and adding matching file elements under a DOM parent
 * element.
 */
package com.dorvavia.cm.xml.util;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

import org.w3c.dom.Element;

@PublicApi
public interface FileExporter {

    public void addFiles(Element parent, ContentRead content) throws CMException, IOException;
}
