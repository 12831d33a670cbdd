/*
 * JAXB-bound meta element of a content response: original creation time, modification time and
 * latest version number.
 */
package com.dorvavia.cm.adapter.ws;

import javax.xml.bind.annotation.XmlElement;

public class Metadata {
    @XmlElement
    public long originalCreationTime;

    @XmlElement
    public long modificationTime;

    @XmlElement
    public int latestVersion;
}
