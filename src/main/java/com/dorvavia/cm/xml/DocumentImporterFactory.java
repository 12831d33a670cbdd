package com.dorvavia.cm.xml;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.parsing.impl.XMLImporter;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Factory class for retreiving new DocumentImporter objects.
 */
@PublicApi
public class DocumentImporterFactory
{
    protected static final String CLASS = DocumentImporterFactory.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Create new DocumentImporter instance (which knows how to import XML
     * documents).
     */
    public static DocumentImporter getDocumentImporter(PolicyCMServer server) 
        throws CMException, ParserConfigurationException 
    {   
        // Each call builds a new importer; nothing is cached or shared between callers.
        return new XMLImporter(server); 
    }

    /**
     * Create new DocumentImporter instance (which knows how to import XML
     * documents) with the specified base URL.
     */
    public static DocumentImporter getDocumentImporter(PolicyCMServer server, URL baseUrl)
        throws CMException, ParserConfigurationException
    {
    	XMLImporter i = new XMLImporter(server);
        // DispatchingDocumentImporter passes its own base URL here, which is null if setBaseUrl
        // was never called.
        i.setBaseUrl(baseUrl);
        return i;
    }
}
