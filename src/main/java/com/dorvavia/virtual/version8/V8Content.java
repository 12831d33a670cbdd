package com.dorvavia.virtual.version8;

import com.dorvavia.virtual.FileInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Base class for v8 objects representing real content items (i.e. excluding
 * publish data which also has an major and id etc).
 * <p>
 * Common information points to be specified:
 * <ul>
 * <li>A parent
 * <li>A {@link #setTitle title}
 * <li>A workflow/timestate parent
 * <li>A security parent
 * <li>Road variants
 * <li>{@link #addFile(FileInfo) files}
 * </ul>
 *
 * @see V8Article
 * @see V8Department
 */
abstract public class V8Content extends V8ImportBase {
    protected static final String CLASS = V8Content.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    protected String m_title;

    protected String m_roadVariants;

    protected Id m_securityParentId;

    protected Id m_workflowParentId;

    // file name to FileInfo
    protected Map m_files = new HashMap();


    /**
     * Adds a new component with component group 'dorvavia'.
     *
     * @see #addUserComponent
     * @see #addComponent
     */
    protected void addDorvaviaComponent(String name, String value, String parsing) {
        addComponent(name, "dorvavia", value, parsing);
    }

    /**
     * Adds a new component with component group 'user'
     *
     * @see #addComponent
     */
    public void addUserComponent(String name, String value) {
        addUserComponent(name, value, null);
    }

    /**
     * Adds a new component with component group 'user'
     *
     * @see #addComponent
     */
    public void addUserComponent(String name, String value, String parsing) {
        addComponent(name, "user", value, parsing);
    }

    /**
     * Sets the title of the content item. For articles it is stored in the
     * 'title' component, for departments in the 'name' and 'publicName'
     * components. Null or blank titles are ignored.
     *
     * @param title
     *            a non-empty string
     */
    public void setTitle(String title) {
        // Returning early leaves an earlier title and its components in place, so a blank title
        // never clears one.
        if (title == null || title.trim().equals("")) {
            return;
        }
        m_title = title;

        // The major "1" is handled like "article" and "2" like "department"; any other major only
        // records m_title and adds no component.
        if (m_major.equals("article") || m_major.equals("1")) {
            addDorvaviaComponent("title", title, null);
        } else if (m_major.equals("department") || m_major.equals("2")) {
            addUserComponent("publicName", title);
            addDorvaviaComponent("name", title, null);
        }
    }

    /**
     * Sets the road variants of the content item.
     *
     * @param roadVariants
     */
    public void setRoadVariants(String roadVariants) {
        m_roadVariants = roadVariants;
        // A null roadVariants is stored, but addComponent skips it, so an earlier "roadvariants"
        // component stays.
        addDorvaviaComponent("roadvariants", roadVariants, null);
    }

    /**
     * Set the parent id of the content item. Additionally, for an article the
     * 'firstdepartment' component is set, and for a department the
     * 'completeancestor' component is set.
     *
     * @param parentId
     *            can be a uid or a minor id
     */
    public void setParentId(Id parentId) {
        // The parent is stored first, so getParentId() returns it even when no component is added
        // for another major.
        super.setParentId(parentId);

        // A Minor goes in without parsing; any other Id gets "uidminor". For an article or
        // department, parentId must not be null, since serialize() is called on it.
        if (parentId instanceof Minor) {
            if (m_major.equals("article") || m_major.equals("1")) {
                addDorvaviaComponent("firstdepartment", parentId.serialize(), null);
            } else if (m_major.equals("department") || m_major.equals("2")) {
                addDorvaviaComponent("completeancestor", parentId.serialize(), null);
            }
        } else {
            if (m_major.equals("article") || m_major.equals("1")) {
                addDorvaviaComponent("firstdepartment", parentId.serialize(), "uidminor");
            } else if (m_major.equals("department") || m_major.equals("2")) {
                addDorvaviaComponent("completeancestor", parentId.serialize(), "uidminor");
            }
        }
    }

    /**
     * Sets the security parent of the content item.
     *
     * @param securityParentId
     *            can be a uid or a minor id
     * @see #setParentId
     */
    public void setSecurityParentId(Id securityParentId) {
        m_securityParentId = securityParentId;

        // Same rule as setParentId: a Minor has no parsing and other Ids get "uidminor". The
        // argument must not be null, since serialize() is always called.
        if (securityParentId instanceof Minor) {
            addDorvaviaComponent("securityparent", securityParentId.serialize(), null);
        } else {
            addDorvaviaComponent("securityparent", securityParentId.serialize(), "uidminor");
        }
    }

    /**
     * Sets the workflow parent of the content item.
     *
     * @param workflowParentId
     *            can be a uid or a minor id
     * @see #setParentId
     */
    public void setWorkflowParentId(Id workflowParentId) {
        m_workflowParentId = workflowParentId;

        // Stored under the component name "timestateparent". A later call replaces the earlier
        // component, since components are keyed by name.
        if (workflowParentId instanceof Minor) {
            addDorvaviaComponent("timestateparent", workflowParentId.serialize(), null);
        } else {
            addDorvaviaComponent("timestateparent", workflowParentId.serialize(), "uidminor");
        }
    }

    /**
     * Adds a new file to the content item, replacing an earlier file with the
     * same name.
     *
     * @param file
     *            the file to add, keyed by its name
     */
    public void addFile(FileInfo file) {
        // Files are keyed by name, so adding a second file with the same name replaces the first;
        // file must not be null.
        String key = file.getName();
        m_files.put(key, file);
    }

    /**
     * Returns all added files.
     *
     * @return A map of file name to FileInfo.
     * @see #addFile
     */
    public Map getFiles() {
        // The map itself is returned, so changes made by callers alter the files of this content.
        return m_files;
    }

    public String getTitle() {
        return m_title;
    }

    public String getRoadVariants() {
        return m_roadVariants;
    }

    public Id getSecurityParentId() {
        return m_securityParentId;
    }

    public Id getWorkflowParentId() {
        return m_workflowParentId;
    }

    /**
     * Returns a formatted debug view of the content, including its files.
     */
    public String debug() {
        String debug = "* ---V8Content [START]---\n";
        debug += super.debug();
        debug += "* title:\t\t" + m_title + "\n";

        debug += "* securityParent:\n";
        debug += m_securityParentId.debug();

        debug += "* workflowParent:\n";
        debug += m_workflowParentId.debug();

        debug += "* roadVariants:\t\t" + m_roadVariants + "\n";
        // Files are listed in HashMap order, not in the order they were added.
        Iterator fileIter = m_files.keySet().iterator();
        while (fileIter.hasNext()) {
            String key = (String) fileIter.next();
            FileInfo data = (FileInfo) m_files.get(key);
            debug += data.debug();
        }

        debug += "* ---V8Content [STOP]----\n";
        return debug;
    }
}
