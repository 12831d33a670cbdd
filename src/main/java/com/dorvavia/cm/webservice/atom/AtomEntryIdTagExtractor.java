package com.dorvavia.cm.webservice.atom;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * Responsible for extracting the contentId from an atom entity body.
 */
public interface AtomEntryIdTagExtractor {

    /**
     * Extracts the <code>id</code> from an atom entry as a string and parses
     * the <code>id</code> into a <code>AtomEntryIdTag</code> object.
     * 
     * @param atomIn
     *            the XML from the atom entry.
     * @return a AtomEntryIdTag containing the <code>id</code> from the atom
     *         entry.
     * @throws SAXException
     *             an error occurred during parsing of document.
     * @throws IOException
     *             I/O error.
     */
    public AtomEntryIdTag extractFromAtomEntryXML(InputStream atomIn)
            throws InvalidAtomEntryIdTagException, SAXException, IOException;
}
