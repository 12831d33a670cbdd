/*
 * Writes an AtomFeed as the root feed element of an empty DOM document: title, id and updated, an
 * optional nextEventId in a separate namespace, the feed's links, then each entry. Entries are
 * delegated to the injected entry appender, which attaches them under the feed element, so the
 * entry format is decided there. Unlike the entry appender's helper, this class's helper never
 * attaches an element when the parent is null, which is why the root is appended explicitly.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atom.AtomEntry;
import com.dorvavia.cm.webservice.atom.AtomFeed;
import com.dorvavia.cm.webservice.atom.AtomLink;
import com.dorvavia.common.xml.DOMUtil;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serialize an AtomFeed object as an Atom feed element into a DOM document.
 *
 */
public class AtomFeedToDocumentAppenderImpl implements
        AtomFeedToDocumentAppender {
    
    /**
     * Namespace of the nextEventId extension element, kept apart from the Atom elements.
     */
    private static final String CHANGES_NAMESPACE =
        "http://www.atex.com/dorvavia/ws/changes";
    
    private static final String ATOM_NAMESPACE =
        "http://www.w3.org/2005/Atom";
    
    /**
     * Supplied through the constructor; decides how every entry of the feed is written.
     */
    AtomEntryToDocumentAppender _entryAppender;
    
    public AtomFeedToDocumentAppenderImpl(AtomEntryToDocumentAppender entryAppender) {
        this._entryAppender = entryAppender;
    }

    @SuppressWarnings("unchecked")
    public void createAndAppendAtomFeedElement(AtomFeed source,
            Document document) {
        Element feedElement = createAndAppendElement("feed",
                                    null,
                                    document,
                                    ATOM_NAMESPACE);
        // Needed because the helper leaves a null-parent element detached; by DOM rules a document
        // that already has a root element rejects this.
        document.appendChild(feedElement);
        
        Element titleElement = createAndAppendElement("title",
                                    feedElement,
                                    document,
                                    ATOM_NAMESPACE);
        DOMUtil.appendText(titleElement, source.getTitle());
        
        Element idElement = createAndAppendElement("id",
                                feedElement,
                                document,
                                ATOM_NAMESPACE);
        DOMUtil.appendText(idElement, source.getId());
        
        Element updatedElement = createAndAppendElement("updated",
                feedElement,
                document,
                ATOM_NAMESPACE);
        DOMUtil.appendText(updatedElement, source.getUpdated());
        
        long nextEventId = source.getNextEventId();
        // A negative value means no next event, so the element is left out; for example -1 writes
        // nothing, while 42 writes nextEventId with text 42.
        if (nextEventId >= 0) {
            Element eventIdElement = createAndAppendElement(
                "nextEventId",
                feedElement,
                document,
                CHANGES_NAMESPACE);
            DOMUtil.appendText(eventIdElement, Long.toString(nextEventId));
        }
        
        Iterator<AtomLink> i = source.getLinks().iterator();
        while (i.hasNext()) {
            AtomLink link = i.next();
            Element linkElement = createAndAppendElement("link", 
                                    feedElement, 
                                    document,
                                    ATOM_NAMESPACE);
            linkElement.setAttribute("rel", link.getRel());
            linkElement.setAttribute("href", link.getHref());
            linkElement.setAttribute("type", link.getType());
        }
        
        // Entries follow the links and keep the list's order, each handed to the entry appender
        // with the feed element as parent.
        Iterator<AtomEntry> i1 = source.getEntries().iterator();
        while (i1.hasNext()) {
            AtomEntry entry = i1.next();
            this._entryAppender.createAndAppendAtomEntryElement(
                                    entry, 
                                    feedElement, 
                                    document);
        }

    }
    
    /**
     * Creates the element in the given namespace and attaches it only when parent is non-null;
     * otherwise the caller must attach it.
     */
    Element createAndAppendElement(String name,
            Element parent,
            Document document,
            String atomNameSpace) {
        
        Element element = document.createElementNS(atomNameSpace, name);
        if (parent != null) {
            parent.appendChild(element);
        }
        return element;
      }

}
