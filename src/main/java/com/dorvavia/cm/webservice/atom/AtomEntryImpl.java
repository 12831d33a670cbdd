package com.dorvavia.cm.webservice.atom;

import java.util.ArrayList;
import java.util.List;

public class AtomEntryImpl implements AtomEntry {

    private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";

    /**
     * Conveys a human-readable title for an entry or feed.
     */
    private String _title;

    /**
     * Conveys a permanent, universally unique identifier for an entry or feed.
     */
    private String _id;

    /**
     * Indicates (typically to humans) a point in time associated with an event
     */
    private String _updated;

    /**
     * Links to content.
     */
    private List<AtomLink> _links = new ArrayList<AtomLink>();

    /**
     * Names one author of the entry
     */
    private List<AtomAuthor> _authors = new ArrayList<AtomAuthor>();

    public String getTitle() {

        return _title;
    }

    public void setTitle(String title) {

        _title = title;
    }

    public String getId() {

        return _id;
    }

    public void setId(String id) {

        _id = id;
    }

    /**
     * Returns the live list, so changes made by callers alter this entry.
     */
    public List<AtomLink> getLinks() {

        return _links;
    }

    public void addLink(AtomLink link) {

        _links.add(link);
    }

    /**
     * Returns the first link whose rel matches, or null if none does. A null rel throws
     * NullPointerException.
     */
    public AtomLink getLink(String rel) {

        for (AtomLink link : _links) {

            if (rel.equals(link.getRel())) {

                return link;
            }
        }

        return null;
    }

    public String getUpdated() {

        return _updated;
    }

    public void setUpdated(String updated) {

        _updated = updated;
    }

    public List<AtomAuthor> getAuthors() {

        return _authors;
    }

    public void addAuthor(AtomAuthor author) {

        _authors.add(author);
    }

    /**
     * A fixed Atom namespace that does not depend on any parsed input.
     */
    public String getNameSpace() {

        return ATOM_NAMESPACE;
    }
}
