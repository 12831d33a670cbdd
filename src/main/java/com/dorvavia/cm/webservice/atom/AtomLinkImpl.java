/*
 * Mutable holder for an Atom link's rel, href and type, each stored exactly as given, with no
 * checks.
 */
package com.dorvavia.cm.webservice.atom;

public class AtomLinkImpl implements AtomLink {

    private String _rel;
    private String _href;
    private String _type;

    public String getRel() {
        return _rel;
    }

    public void setRel(String rel) {
        _rel = rel;
    }

    public String getHref() {
        return _href;
    }

    public void setHref(String href) {
        _href = href;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }
}
