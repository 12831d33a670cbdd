package com.dorvavia.virtual.version8;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base class for information to be imported.
 */
abstract public class V8ImportBase {
    protected static final String CLASS = V8ImportBase.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    protected String m_major;

    protected Id m_id;

    protected Id m_parentId;

    // component name to V8Component
    protected Map m_components = new HashMap();


    /**
     * Adds a component. Nothing is added if name, group or value is null.
     * <p>
     * If a component already exists with the same name,
     * it is overwritten: the last added is used! <br>
     * Example: setFlags("flags1"); setFlags("flags2"); will only set flags2, and
     * ignore flags1.
     *
     * @param parsing
     *            The parsing argument when importing references, may be null.
     * @see V8Component
     */
    public void addComponent(String name, String group, String value, String parsing) {
        // Null values are dropped silently, so a setter passed null keeps any component already
        // stored under that name.
        if (name == null || group == null || value == null) {
            return;
        }
        V8Component component = new V8Component(name, group, value, parsing);
        // Keyed by name only, so the same name in another group replaces the earlier component.
        // For example, "flags" set in "user" and then in "dorvavia" keeps only the second.
        m_components.put(name, component);
    }

    /**
     * The major part to use in the import, for example 'article' or
     * 'department'.
     *
     * @param major the major string
     */
    public void setMajor(String major) {
        // Subclasses compare this value in setTitle and setParentId, so it must be set before
        // those are called.
        m_major = major;
    }

    public String getMajor() {
        return m_major;
    }

    public void setId(Id id) {
        m_id = id;
    }

    public Id getId() {
        return m_id;
    }

    /**
     *
     * @param parentId
     * The id of the parent.
     **/
    public void setParentId(Id parentId) {
        m_parentId = parentId;
    }

    public Id getParentId() {
        return m_parentId;
    }

    public Map getComponents() {
        // The map itself is returned; callers see components added later and may change them.
        return m_components;
    }

    /**
     * Returns a text describing the entity. Used for debugging.
     *
     * @return a readable String describing the major, id and components.
     */
    public String debug() {
        String debug = "* ---V8ImportBase [START]---\n";

        debug += "* major:\t\t" + m_major + "\n";
        debug += "* Id:\n";
        debug += m_id.debug();

        debug += "* Parent Id:\n";
        if (m_components != null && !m_components.isEmpty()) {
            // Components are printed in HashMap order, not in the order they were added.
            Iterator componentKeys = m_components.keySet().iterator();
            while (componentKeys.hasNext()) {
                String name = (String) componentKeys.next();
                V8Component component = (V8Component) m_components.get(name);

                debug += component.debug();
            }
        }
        debug += "* ---V8ImportBase [STOP]----\n";
        return debug;
    }
}
