/*
 * Adds an AtomEntry to the document through a fresh AtomEntryToDocumentAppenderImpl. The parent
 * argument is ignored and null is passed instead, so the entry element becomes the document's
 * root.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atom.AtomEntry;
import com.dorvavia.cm.webservice.xml.XmlBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlBuilderAtomEntry implements XmlBuilder {

    public void buildXml(Node parent, Object object, Document document) {
        AtomEntry sourceEntry = (AtomEntry) object;
        AtomEntryToDocumentAppenderImpl entryAppender = new AtomEntryToDocumentAppenderImpl();
        entryAppender.createAndAppendAtomEntryElement(sourceEntry, null, document);
    }

}
