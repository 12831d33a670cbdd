package com.dorvavia.virtual.version8;

import java.util.logging.Logger;

/**
 * Represents a component in a content item in an import description. Used
 * in the import process to remember which components to set.
 *
 * @see V8ImportBase#addComponent
 */
public class V8Component {

    protected static final String CLASS = V8Component.class.getName();

    protected static Logger logger = Logger.getLogger(CLASS);

    protected String m_name;

    protected String m_groupName;

    protected String m_value;

    /**
     * Null means the reference value is imported without a parsing step; V8Content passes
     * "uidminor" for Ids that are not a Minor.
     */
    protected String m_parsingId = null;

    /**
     * All four values are kept as given; addComponent already refuses a null name, group or value,
     * but parsing may be null.
     */
    public V8Component(String name, String groupName, String value, String parsing) {
        m_name = name;
        m_groupName = groupName;
        m_value = value;
        m_parsingId = parsing;
    }

    public String getName() {
        return m_name;
    }

    public String getGroupName() {
        return m_groupName;
    }

    public String getValue() {
        return m_value;
    }

    public String getParsingId() {
        return m_parsingId;
    }

    /**
     * A formatted debug view of the component.
     *
     * @return a String, with fairly readable format
     */
    public String debug() {
        String debug = "* ---V8Component [START]---\n";
        debug += "* name:\t\t\t" + m_name + "\n";
        debug += "* group:\t\t" + m_groupName + "\n";
        debug += "* value:\t\t" + m_value + "\n";
        debug += "* parsing:\t\t" + m_parsingId + "\n";
        debug += "* ---V8Component [STOP]----\n";
        return debug;
    }
}
