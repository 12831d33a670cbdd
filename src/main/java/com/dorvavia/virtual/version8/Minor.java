package com.dorvavia.virtual.version8;

/**
 * A Minor is an Id referring to an item as a minor.
 * <p>
 * When used as a parent, security parent or workflow parent, the reference is
 * added without the 'uidminor' parsing.
 *
 * @see Id
 */
public class Minor extends Id {

    /**
     * Creates a Minor from a serialised form of an Id.
     *
     * @param id
     *            the Id, in a serialised form, e.g. by using the #serialize()
     *            in for example a Uid.
     * @see #Id(String)
     */
    public Minor(String id) {
        super(id);
    }

    /**
     * Returns a text line describing the Minor. Used for debugging.
     *
     * @return a readable String.
     */
    public String debug() {
        // One line ending in a newline, so it can be appended directly inside the enclosing debug
        // block of a content item.
        String debug = "* Minor:\t\t" + m_id + "\n";
        return debug;
    }
}
