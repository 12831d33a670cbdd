/*
 * JAXB entity for a history element: versionInfo entries wrapped in a versions element, plus
 * content metadata.
 */
package com.dorvavia.cm.adapter.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="history")
public class WebServiceVersionHistory {
 /**
  * Both fields start initialized, so the fallback client fills them without creating them.
  */
 @XmlElementWrapper(name="versions")
 @XmlElement(name="versionInfo")
 public List<WebServiceVersionInfo> versions = new ArrayList<WebServiceVersionInfo>();

 @XmlElement
 public WebServiceContentMetadata metadata = new WebServiceContentMetadata();

}
