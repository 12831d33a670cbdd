package com.dorvavia.cm.adapter.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The changes service's answer: the events since the requested token, and the token to ask with
 * next time.
 */
@XmlRootElement(name="changes")
public class ChangeList {
	@XmlElementWrapper(name="events")
	@XmlElement(name="event")
	public List<Event> events = new ArrayList<Event>();

	@XmlElement
	public String next;
}
