package com.dorvavia.cm.adapter.ws;

import javax.xml.bind.annotation.XmlElement;

/**
 * One change of the external system: its type (CREATED or DELETED) and the content version.
 */
public class Event {
	@XmlElement
	public String type;

	@XmlElement
	public VersionedContentId id;
}
