package com.dorvavia.cm.xml;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.InputStream;
import java.util.jar.JarFile;

import org.w3c.dom.Document;

/**
 * This interface is used to import XML to an arbitrary data source. This means
 * that objects which implement this document must implement persistence of the
 * information in the passed-in documents.
 */
@PublicApi
public interface DocumentImporter
{
    /**
     * Imports the XML found in {@code document}.
     * 
     * @param document Document to import.
     */
    public void importXML(final Document document)
        throws Exception;

    /**
     * Import XML from an arbitrary binary or character input stream.
     * 
     * @param inputStream The input from which to read and import the XML.
     */
    public void importXML(InputStream inputStream)
        throws Exception;

    /**
     * Import XML from an arbitrary string.
     * 
     * @param string The string containing the XML to import.
     */
    public void importXML(String string)
        throws Exception;

    /**
     * Imports XML from any jar file.
     * 
     * @param jarFile the jar file to import.
     */
    public void importXML(JarFile jarFile)
        throws Exception;

    /**
     * Imports XML from a document, optionally belonging to a jar file.
     */
    public void importXML(Document document, JarFile jarFile)
        throws Exception;

    /**
     * Imports XML from any file.
     * 
     * @param file The file from which to read XML.
     */
    public void importXML(File file)
        throws Exception;

    /**
     * Imports XML from a document in a jar file.
     * 
     * @param document the XML document to import.
     * @param jarFile the JarFile to resolve imports.
     * @param dir path of the directory which contains the document, or
     * null if there is none.
     */
    public void importXML(Document document, JarFile jarFile, String dir)
        throws Exception;

    /**
     * Returns the content created by imports so far. In DispatchingDocumentImporter results pile
     * up across calls, without duplicates, until clearImportedContent is called.
     */
    public Policy[] getImportedContent();

    /**
     * Empties the list returned by getImportedContent; call it between batches so a later batch
     * does not also report content from an earlier one.
     */
    public void clearImportedContent();
}
