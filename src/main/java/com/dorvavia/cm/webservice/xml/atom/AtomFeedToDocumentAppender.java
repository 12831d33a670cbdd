/*
 * Contract for writing a whole AtomFeed as the root feed element of a DOM document.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atom.AtomFeed;

import org.w3c.dom.Document;

public interface AtomFeedToDocumentAppender {
    
    
    public void createAndAppendAtomFeedElement(AtomFeed atomFeed, Document document);
    
}
