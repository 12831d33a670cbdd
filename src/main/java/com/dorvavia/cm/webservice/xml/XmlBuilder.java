package com.dorvavia.cm.webservice.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XmlBuilder
{
    /**
     * Namespace URIs passed to createElementNS: APP for service, workspace, collection and accept;
     * ATOM for title and link.
     */
    static final String APP_NAMSPACE = "http://www.w3.org/2007/app";
    static final String ATOM_NAMSPACE = "http://www.w3.org/2005/Atom";

    /**
     * Builds XML for an object and appends the element to a given node.
     */
    public void buildXml(Node parent, Object obj, Document document);
}
