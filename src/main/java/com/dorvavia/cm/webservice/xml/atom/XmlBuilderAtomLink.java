package com.dorvavia.cm.webservice.xml.atom;

import com.dorvavia.cm.webservice.atom.AtomLink;
import com.dorvavia.cm.webservice.xml.XmlBuilder;
import com.dorvavia.common.lang.StringUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlBuilderAtomLink implements XmlBuilder
{
    /**
     * The object must be an AtomLink; one link element with href, type and rel attributes is
     * appended to parent.
     */
    public void buildXml(Node parent, Object object, Document document) {
        AtomLink link = (AtomLink) object;
        // An empty link indicates that this field is not set and should not be
        // serialized in XML
        if(StringUtil.isEmpty(link.getHref())) {
            return;
        }
        Element element = document.createElementNS(ATOM_NAMSPACE, "link");
        element.setAttribute("href", link.getHref());
        element.setAttribute("type", link.getType());
        element.setAttribute("rel", link.getRel());
        parent.appendChild(element);
    }
}
