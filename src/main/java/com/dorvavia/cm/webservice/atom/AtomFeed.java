/*
 * Contract for an Atom feed: title, id, a formatted updated string, and ordered links and entries,
 * plus a numeric next event id carried with the feed.
 */
package com.dorvavia.cm.webservice.atom;

import java.util.List;

/**
 * See RFC 4287. (section 4.1.1.)
 * 
 * Represents a feed that has a list of AtomEntries.
 */
public interface AtomFeed {

    public void addEntry(AtomEntry entry);

    public List<AtomEntry> getEntries();

    public String getId();

    public void setId(String id);

    public void setUpdated(String updated);

    public String getUpdated();

    public String getTitle();

    public void setTitle(String title);

    public void addLink(AtomLink link);

    public List<AtomLink> getLinks();
    
    /**
     * A plain long kept on the feed; RFC 4287 defines no such element.
     */
    public long getNextEventId();
    
    public void setNextEventId(long nextEventId);
}
