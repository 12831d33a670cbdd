package com.dorvavia.cm.adapter.ws;

import javax.xml.bind.annotation.XmlElement;

/**
 * A content version as the external system names it.
 */
public class VersionedContentId {
	@XmlElement
	public String id;

	@XmlElement
	public int versionNumber;
}
