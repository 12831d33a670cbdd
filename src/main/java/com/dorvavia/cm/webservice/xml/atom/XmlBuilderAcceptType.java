/*
 * Appends an accept element in the APP namespace to the parent, with the given object, cast to
 * String, as its text; a non-String object fails the cast.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.xml.XmlBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlBuilderAcceptType implements XmlBuilder
{
    public void buildXml(Node parent, Object object, Document document) {
        String acceptType = (String) object;
        Element acceptElement = document.createElementNS(APP_NAMSPACE, "accept"); 
        acceptElement.appendChild(document.createTextNode(acceptType));
        parent.appendChild(acceptElement);
    }
}
