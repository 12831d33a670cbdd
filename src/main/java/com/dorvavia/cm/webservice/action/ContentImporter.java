/*
 * Contract for turning an HTTP request into stored content, returned as a ContentRead.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.webservice.contentxml.InvalidXmlException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.xml.sax.SAXException;

public interface ContentImporter {
    public ContentRead importContent(HttpServletRequest request)
            throws CMException, IllegalStateException, IOException,
            SAXException, InvalidXmlException;
}
