/*
 * Models a department for import. The constructor fixes the major to 'department', so the title
 * and parent setters inherited from V8Content write the department components, and each setter
 * here keeps its value in a field and records it as a 'dorvavia' component.
 */
package com.dorvavia.virtual.version8;

import java.util.logging.Logger;

public class V8Department extends V8Content {
    protected static final String CLASS = V8Department.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    protected String m_type;

    protected String m_maxEntries;

    protected String m_flags;

    public V8Department() {
        setMajor("department");
    }

    public void setType(String type) {
        m_type = type;
        // A null value is kept in the field but adds no component, because addComponent skips
        // nulls; calling a setter again replaces the earlier component of the same name.
        addDorvaviaComponent("type", type, null);
    }

    public void setMaxEntries(String maxEntries) {
        m_maxEntries = maxEntries;
        addDorvaviaComponent("maxEntries", maxEntries, null);
    }

    public void setFlags(String flags) {
        m_flags = flags;
        addDorvaviaComponent("flags", flags, null);
    }

    public String getType() {
        return m_type;
    }

    public String getMaxEntries() {
        return m_maxEntries;
    }

    public String getFlags() {
        return m_flags;
    }

    /**
     * Returns a formatted debug view of the department
     */
    public String debug() {
        String debug = "* ---V8Department [START]---\n";
        debug += super.debug();

        debug += "* type:\t\t\t" + m_type + "\n";
        debug += "* maxEntries:\t\t" + m_maxEntries + "\n";
        debug += "* flags:\t\t" + m_flags + "\n";

        debug += "* ---V8Department [STOP]----\n";
        return debug;
    }
}
