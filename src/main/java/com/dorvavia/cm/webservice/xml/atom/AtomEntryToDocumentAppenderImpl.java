/*
 * Builds an entry element from one AtomEntry and attaches it under a given parent element, or
 * directly under the document when the parent is null. The public method walks the entry's fields
 * in a fixed order. It relies on the package-private helper both to create each element and to
 * hook it into the tree, so no element is left detached.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atom.AtomAuthor;
import com.dorvavia.cm.webservice.atom.AtomEntry;
import com.dorvavia.cm.webservice.atom.AtomLink;
import com.dorvavia.common.xml.DOMUtil;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Serialize an AtomEntry as an Atom entry element into a DOM document.
 * 
 */
public class AtomEntryToDocumentAppenderImpl implements
        AtomEntryToDocumentAppender {

    public void createAndAppendAtomEntryElement(AtomEntry source, 
            Element parent, 
            Document doc) {
        
        // Every element here takes the namespace the entry reports, not a fixed Atom one, so all
        // children share the entry element's namespace.
        Element entryElement = createAndAppendElement(
                "entry",
                parent,
                doc,
                source.getNameSpace()); 
        Element titleElement = createAndAppendElement(
                "title",
                entryElement,
                doc,
                source.getNameSpace()); 
        DOMUtil.appendText(titleElement, source.getTitle());
        Element idElement = createAndAppendElement (
                "id",
                entryElement,
                doc,
                source.getNameSpace());
        DOMUtil.appendText(idElement, source.getId());
        // One link element per AtomLink, appended in iteration order after title and id; an empty
        // link list adds none.
        Iterator<AtomLink> i = source.getLinks().iterator();
        while (i.hasNext()) {
            AtomLink link = i.next();
            Element linkElement = createAndAppendElement(
                    "link",
                    entryElement,
                    doc,
                    source.getNameSpace());
            linkElement.setAttribute("rel", link.getRel());
            linkElement.setAttribute("href", link.getHref());
            linkElement.setAttribute("type", link.getType());
        }
        Element updatedElement = createAndAppendElement(
                "updated",
                entryElement,
                doc,
                source.getNameSpace());
        DOMUtil.appendText(updatedElement, source.getUpdated());
        // Each author becomes an author element whose only child is a name element.
        Iterator<AtomAuthor> i1 = source.getAuthors().iterator();
        while (i1.hasNext()){
            AtomAuthor author = i1.next();
            Element authorElement = createAndAppendElement(
                    "author",
                    entryElement,
                    doc,
                    source.getNameSpace());
            Element nameElement = createAndAppendElement(
                    "name",
                    authorElement,
                    doc, 
                    source.getNameSpace());
            DOMUtil.appendText(nameElement, author.getName());
            
        }

    }
    
    /**
     * Creates the element in the given namespace and attaches it to parent when present, otherwise
     * to the document itself, which makes it the root; by DOM rules a document already holding a
     * root element rejects a second one.
     */
    Element createAndAppendElement(String name, Element parent, Document document, String atomNameSpace) {
        Element element = document.createElementNS(atomNameSpace, name);
        if (parent != null) {
            parent.appendChild(element);
        } else {
            document.appendChild(element);
        }
        return element;
  }
            
}
