package com.dorvavia.virtual.version8;

import java.util.logging.Logger;

/**
 * An Id is a key used to reference a content entity (object).
 * <p>
 * An Id is created given a serialised value (on form suitable for import).
 * <p>
 * The Id is simply an string, no special structure is enforced.
 *
 * @see Uid
 * @see Minor
 */
public abstract class Id {
    protected static final String CLASS = Id.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    protected String m_id;

    /**
     *
     * @param id
     *            the Id in serialised form
     */
    public Id(String id) {
        // Stored as given with no check, so a null or empty value passes through unchanged to
        // serialize().
        m_id = id;
    }

    /**
     * Returns a serialised form.
     *
     * @see #Id
     */
    public String serialize() {
        return m_id;
    }

    /**
     * Returns a text line describing the Id. Used for debugging.
     *
     * @return a readable String.
     */
    abstract public String debug();


    public String toString() {
        // Braces mark the value in logs, e.g. "abc" gives "{abc}"; serialize() returns the bare
        // form.
        return "{" + m_id + "}";
    }
}
