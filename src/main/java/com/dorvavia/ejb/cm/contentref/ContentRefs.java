package com.dorvavia.ejb.cm.contentref;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.AttributeIdSynchronizationException;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * Manager interface for content refs.
 * 
 */
public interface ContentRefs
{
    /**
     * Initializes this instance.
     * 
     * @param ds
     *            data source
     */

    public abstract void init(DataSource ds) throws SQLException;

    /**
     * Initializes this instance to manage the content refs of a specific
     * content version.
     * 
     * @param id
     *            content id
     */

    public abstract void setContentId(VersionedContentId id);

    /**
     * Creates a new content refs data set by copying the data from an existing
     * one.
     * 
     * @param oldId
     *            id of version to copy from
     * @param newId
     *            id of version to create new content refs data set for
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
     * Returns a content ref in a content ref group.
     * 
     * @param groupName
     *            content ref group name
     * @param refName
     *            ref name
     * @return content id or null if not found
     */

    public abstract ContentId getRef(java.lang.String groupName,
            java.lang.String refName) throws SQLException;

    /**
     * Sets a content ref.
     * 
     * @param groupName
     *            content ref group name
     * @param refName
     *            ref name
     * @param contentId
     *            content id
     */
    public abstract void setRef(java.lang.String groupName,
            java.lang.String refName, ContentId contentId) throws SQLException;

    /**
     * Returns a Map<String, ContentId> of refs in a content ref group. Keys are ref names
     * and values are ContentIds.
     * 
     * @param groupName
     *            content ref group name
     * @return Map<String, ContentId> or null if group does not exist
     */

    public abstract Map getRefGroup(java.lang.String groupName)
            throws SQLException;

    /**
     * Sets the content refs of a group.
     * 
     * @param groupName
     *            content ref group name
     * @param dataMap
     *            Map<String, ContentId> of refs
     * @param append
     *            set to true to simply add or overwrite refs, or false to
     *            reset all content refs (i.e. remove all existing content refs in the
     *            group)
     */

    public abstract void setRefGroup(java.lang.String groupName,
            Map dataMap, boolean append) throws SQLException;

    /**
     * Clears a content ref group.
     * 
     * @param groupName
     *            ref group name
     */
    public abstract void clearRefGroup(java.lang.String groupName)
            throws SQLException;

    /**
     * Clears all ref groups.
     * 
     */

    public abstract void clearAllRefGroups() throws SQLException;

    /**
     * Returns a Set<String> of content ref group names.
     */

    public abstract Set getRefGroupNames() throws SQLException;

    /**
     * Returns a Set of ref names in a ref group.
     * 
     * @param groupName
     *            content ref group name
     * @return Set<String> or null if group does not exist
     */

    public abstract Set getContentRefNames(java.lang.String groupName)
            throws SQLException;

}
