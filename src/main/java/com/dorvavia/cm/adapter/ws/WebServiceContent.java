/*
 * JAXB entity for a content element: id, served version, metadata and the unmapped payload
 * element.
 */
package com.dorvavia.cm.adapter.ws;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;

@XmlRootElement(name="content")
public class WebServiceContent {

    @XmlElement
    public String id;
    
    @XmlElement
    public int version;

    @XmlElement
    public Metadata meta = new Metadata();
    
    @XmlAnyElement
    public Element contentData;

}
