/*
 * Mutable Atom link made of a relation name, a target href and a media type, each set separately.
 */
package com.dorvavia.cm.webservice.atom;

public interface AtomLink {

    public String getRel();

    public void setRel(String rel);

    public String getHref();

    public void setHref(String href);

    public String getType();

    public void setType(String type);
}
