/*
 * Imports content from an XML request body by handing the raw input stream, the validator and the
 * transformer to the XML importer, then returns the content it saves.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.webservice.contentxml.InvalidContentXmlException;
import com.dorvavia.cm.webservice.contentxml.XmlImporter;
import com.dorvavia.cm.webservice.contentxml.XmlTransformer;
import com.dorvavia.cm.webservice.contentxml.XmlValidator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

public class ContentImporterContentXML implements ContentImporter {
    private final XmlImporter xmlImporter;
    private final XmlTransformer xmlTransformer;
    private final XmlValidator xmlValidator;
    
    public ContentImporterContentXML(XmlImporter xmlImporter, XmlTransformer xmlTransformer, XmlValidator xmlValidator) {
        this.xmlImporter = xmlImporter;
        this.xmlTransformer = xmlTransformer;
        this.xmlValidator = xmlValidator;
    }

    @Override
    public ContentRead importContent(HttpServletRequest request)
            throws CMException, InvalidContentXmlException, IllegalStateException, IOException {
        // getInputStream throws IllegalStateException if the request's reader was already
        // obtained, so nothing may read the body through getReader before this call.
        ContentRead savedContent = xmlImporter.importXML(request.getInputStream(), xmlValidator, xmlTransformer);
        return savedContent;
    }

}
