/*
 * Holds a version number, stored from the constructor's commitId, and a committed time, both
 * exposed as public JAXB XML elements.
 */
package com.dorvavia.cm.adapter.ws;

import javax.xml.bind.annotation.XmlElement;

public class WebServiceVersionInfo {
	@XmlElement
	public int version;
	
	@XmlElement
	public long committedTime;
	
	public WebServiceVersionInfo() {
	}
	
	public WebServiceVersionInfo(int commitId, long committedTime) {
		this.version = commitId;
		this.committedTime = committedTime;
	}
}
