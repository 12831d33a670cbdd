package com.dorvavia.cm.webservice.atom;

/**
 * The parts of an Atom entry id of the form tag:domain,date:id.
 */
public class AtomEntryIdTag {

    private String _domain;
    private String _date;
    private String _id;

    public String getDomain() {
        return _domain;
    }

    public void setDomain(String domain) {
        _domain = domain;
    }

    public void setDate(String date) {
        _date = date;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }
}
