/*
 * Contract for an Atom entry: a title, an id and an updated value, plus link and author lists that
 * grow only through addLink and addAuthor.
 */
package com.dorvavia.cm.webservice.atom;

import java.util.List;

/**
 * See RFC 4287. (section 4.1.2.)
 *
 * A simple abstraction of the entry element.
 */
public interface AtomEntry {

    public String getTitle();

    public void setTitle(String title);

    public String getId();

    public void setId(String id);

    public List<AtomLink> getLinks();

    public void addLink(AtomLink link);

    /**
     * The updated time is carried as an already formatted string, not a Date.
     */
    public String getUpdated();

    public void setUpdated(String updated);

    public List<AtomAuthor> getAuthors();

    public void addAuthor(AtomAuthor author);

    public String getNameSpace();
}
