package com.dorvavia.ejb.cm.component;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Manager interface for Components.
 * 
 */
public interface Components
{
    /**
     * Initializes this instance.
     * 
     * @param ds
     *            data source
     */

    public abstract void init(DataSource ds) throws SQLException;

    /**
     * Initializes this instance to manage the components of a specific content
     * version.
     * 
     * @param id
     *            content id
     */

    public abstract void setContentId(VersionedContentId id);

    /**
     * Creates a new component data set by copying the data from an existing one
     * (or not).
     * 
     * @param oldId
     *            id of version to copy from
     * @param newId
     *            id of version to create new component data set for
     * @param replace
     *            set to true to replace existing version data, if any
     * 
     */

    public abstract void newVersion(VersionedContentId oldId,
            VersionedContentId newId, boolean replace) throws SQLException;

    /**
     * Loads the state of this instance.
     */
    public abstract void load() throws SQLException;

    /**
     * Stores the state of this instance.
     */

    public abstract void store() throws SQLException,
            AttributeIdSynchronizationException;

    /**
     * Returns a value in a content component group.
     * 
     * @param groupName
     *            component group name
     * @param componentName
     *            component name
     * @return component value or null if not found
     */

    public abstract String getValue(java.lang.String groupName,
            java.lang.String componentName) throws SQLException;

    /**
     * Sets a content component value.
     * 
     * @param groupName
     *            component group name
     * @param componentName
     *            component name
     * @param value
     *            component value
     */
    public abstract void setValue(java.lang.String groupName,
            java.lang.String componentName, java.lang.String value)
            throws SQLException;

    /**
     * Returns a Map<String, String> of keys/values in a component group. Keys
     * are component names and values are component values.
     * 
     * @param groupName
     *            component group name
     * @return Map<String, String> or null if group does not exist
     */

    public abstract Map getGroup(java.lang.String groupName)
            throws SQLException;

    /**
     * Sets the component values of a group.
     * 
     * @param groupName
     *            component group name
     * @param dataMap
     *            Map<String, String> of components
     * @param append
     *            set to true to simply add or overwrite values, or false to
     *            reset all component values (i.e. remove all existing
     *            component values in the group)
     */

    public abstract void setGroup(java.lang.String groupName,
            Map dataMap, boolean append) throws SQLException;

    /**
     * Clears a component group.
     * 
     * @param groupName
     *            component group name
     */
    public abstract void clearGroup(java.lang.String groupName)
            throws SQLException;

    /**
     * Clears all component groups.
     * 
     */

    public abstract void clearAllGroups() throws SQLException;

    /**
     * Returns a Set<String> of component group names.
     */

    public abstract Set getGroupNames() throws SQLException;

    /**
     * Returns a Set<String> of component names in a component group.
     * 
     * @param groupName
     *            component group name
     * @return Set<String> or null if group does not exist
     */

    public abstract Set getComponentNames(java.lang.String groupName)
            throws SQLException;

    /**
     * Returns true if any data was changed since last load or store.
     */
    public boolean isDirty();

}
