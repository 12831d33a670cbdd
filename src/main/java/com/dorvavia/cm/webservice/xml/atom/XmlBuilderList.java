/*
 * Applies one item builder to every element of a List, passing the same parent each time, so the
 * items become siblings in list order; an empty list adds nothing.
 */
package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.xml.XmlBuilder;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XmlBuilderList implements XmlBuilder
{
    private final XmlBuilder entryXmlBuilder;

    public XmlBuilderList(XmlBuilder entryXmlBuilder) {
        this.entryXmlBuilder = entryXmlBuilder;
    }
    
    public void buildXml(Node parent, Object object, Document document) {
        List list = (List) object;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Object entry = iterator.next();
            entryXmlBuilder.buildXml(parent, entry, document);
        }
    }

}
