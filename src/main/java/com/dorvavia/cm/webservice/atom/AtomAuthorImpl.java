/*
 * Mutable holder of an Atom author's display name, set by the constructor or by setName; the
 * no-argument constructor leaves it null.
 */
package com.dorvavia.cm.webservice.atom;

public class AtomAuthorImpl implements AtomAuthor {

    /**
     * A human-readable name for the author.
     */
    private String _name;

    public AtomAuthorImpl(String name) {
        _name = name;
    }

    public AtomAuthorImpl() {

    }

    public String getName() {

        return _name;
    }

    public void setName(String name) {

        _name = name;
    }
}
