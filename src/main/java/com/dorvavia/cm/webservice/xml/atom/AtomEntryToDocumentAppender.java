/*
 * Contract for adding one AtomEntry as an entry element under a parent in a DOM document.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atom.AtomEntry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface AtomEntryToDocumentAppender {
    public void createAndAppendAtomEntryElement(AtomEntry atomEntry, Element parent, Document document);
}
