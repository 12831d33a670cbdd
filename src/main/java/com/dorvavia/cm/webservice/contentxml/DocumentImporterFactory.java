/*
 * Supplies a DocumentImporter for importing a parsed content XML document.
 */
package com.dorvavia.cm.webservice.contentxml;

import com.dorvavia.cm.xml.DocumentImporter;

import javax.xml.parsers.ParserConfigurationException;

public interface DocumentImporterFactory
{

    public DocumentImporter newDocumentImporter()
            throws ParserConfigurationException;

}
