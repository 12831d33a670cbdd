/*
 * Plain in-memory AtomFeed: setters store values as given, and the add methods append to lists
 * built in the constructor, so links and entries keep insertion order and accept duplicates.
 */
package com.dorvavia.cm.webservice.atom;

import java.util.ArrayList;
import java.util.List;

/**
 * See RFC 4287. (section 4.1.1.)
 *
 * Represents a feed which has a list of AtomEntries.
 */
public class AtomFeedImpl implements AtomFeed {

    private String _title;

    private String _id;

    private List<AtomEntry> _entries;

    private List<AtomLink> _links;

    private String _updated;

    /**
     * Stays 0 until setNextEventId is called.
     */
    private long nextEventId;

    /**
     * Creating both lists here means the add methods never meet a null list, even on an empty
     * feed.
     */
    public AtomFeedImpl() {
        _entries = new ArrayList<AtomEntry>();
        _links = new ArrayList<AtomLink>();
    }

    public void addEntry(AtomEntry entry) {

        _entries.add(entry);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show in the feed.
     */
    public List<AtomEntry> getEntries() {

        return _entries;
    }

    public String getId() {

        return _id;
    }

    public void setId(String id) {

        _id = id;
    }

    public void setUpdated(String updated) {

        _updated = updated;
    }

    public String getUpdated() {

        return _updated;
    }

    public String getTitle() {

        return _title;
    }

    public void setTitle(String title) {

        _title = title;
    }

    public void addLink(AtomLink link) {

        _links.add(link);
    }

    public List<AtomLink> getLinks() {

        return _links;
    }

    public void setNextEventId(long nextEventId) {
        this.nextEventId = nextEventId;
    }

    public long getNextEventId() {
        return nextEventId;
    }
}
