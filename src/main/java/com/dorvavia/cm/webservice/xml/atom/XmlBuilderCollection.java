/*
 * Builds an app collection element with an href attribute, an Atom title, its links and its
 * accepted types, then appends it to the parent. The link and accept-type output is delegated to
 * the two builders given at construction. Each receives the collection element as parent and the
 * whole list as the object, so both are expected to handle a list.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atompublishing.Collection;
import com.dorvavia.cm.webservice.xml.XmlBuilder;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlBuilderCollection implements XmlBuilder
{
    private final XmlBuilder acceptTypeListBuilder;
    private final XmlBuilder linkListBuilder;
    
    public XmlBuilderCollection(XmlBuilder acceptTypeListBuilder,
                                XmlBuilder linkListBuilder) {
        this.acceptTypeListBuilder = acceptTypeListBuilder;
        this.linkListBuilder = linkListBuilder;
    }
    
    @SuppressWarnings("unchecked")
    public void buildXml(Node parent, Object object, Document document) {
        Collection collection = (Collection) object;
        Element collectionElement = document.createElementNS(APP_NAMSPACE, "collection");
        String href = collection.getHref();
        collectionElement.setAttribute("href", href);
        Element titleElement = document.createElementNS(ATOM_NAMSPACE, "title");
        String title = collection.getTitle();
        // A null title still yields a title element, just an empty one.
        if (title != null) {
            titleElement.appendChild(document.createTextNode(title));
        }
        collectionElement.appendChild(titleElement);
        linkListBuilder.buildXml(collectionElement, collection.getLinks(), document);
        List acceptedTypes = collection.getAcceptedTypes();
        acceptTypeListBuilder.buildXml(collectionElement, acceptedTypes, document);
        parent.appendChild(collectionElement);
    }
}
