package com.dorvavia.virtual.version8;

/**
 * A Uid is the type of Id referencing content items that are not minors.
 * <p>
 * When used as a parent, security parent or workflow parent, the reference is
 * added with the 'uidminor' parsing. Use the {@link Minor} class otherwise.
 *
 * @see Id
 * @see Minor
 */
public class Uid extends Id {

    /**
     * Creates a new Uid.
     *
     * @param id
     *            the Id in a serialised form
     */
    public Uid(String id) {
        // V8Content checks instanceof Minor, so any Id that is not a Minor, including a Uid, gets
        // the 'uidminor' parsing.
        super(id);
    }


    /**
     * Returns a text line describing the Uid. Used for debugging.
     *
     * @return a readable String.
     */
    public String debug() {
        String debug = "* Uid:\t\t" + m_id + "\n";
        return debug;
    }
}
