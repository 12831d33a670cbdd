/*
 * JAXB-bound metadata of a version history: creation time and latest version number.
 */
package com.dorvavia.cm.adapter.ws;

import javax.xml.bind.annotation.XmlElement;

public class WebServiceContentMetadata {
    @XmlElement
    public long creationTime;

    @XmlElement
    public int latestVersion;
}
