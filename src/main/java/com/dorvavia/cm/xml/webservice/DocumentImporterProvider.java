package com.dorvavia.cm.xml.webservice;

import com.dorvavia.cm.xml.DocumentImporter;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Interface used to allow customization of an import servlet. By default, the 
 * import servlet always imports any kind of document, even if it is bad. This
 * may be unwanted because it's hard to predict whether an import fails before 
 * it tries to import the document. If there is a mechanism which says that
 * something will fail at import time, you still get some objects imported, and
 * others that you dont have any chance of importing if you dont override the 
 * DocumentImporter.
 */
public interface DocumentImporterProvider
{
    public DocumentImporter getDocumentImporter()
        throws ParserConfigurationException;
}
