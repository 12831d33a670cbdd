package com.dorvavia.cm.webservice.atom;

/**
 * See RFC 4287. (section 4.2.1.)
 *
 *A simple abstraction of the author element to a dorvavia user.
 */
public interface AtomAuthor {

    /**
     * The display name; the entry factory falls back to a raw principal id string when no user
     * data exists.
     */
    public String getName();
}
