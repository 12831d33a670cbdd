/*
 * Keeps named groups of string components and of content references in two in-memory maps and
 * persists them through subclass hooks, while passing plain file operations on to a wrapped Files
 * object. The maps are filled on the first group access by initializeGroups, which calls the
 * subclass loader once for components and once for references. Every group change goes through
 * setGroupInternal, which updates the map and writes the group at once through storeGroup. Imports
 * of paths the subclass counts as group files are also parsed back into groups with loadGroup.
 * Deletes call the subclass hooks before the wrapped deletion.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.impl.FilesContentId;
import com.dorvavia.ejb.cm.component.Components;
import com.dorvavia.ejb.cm.contentref.ContentRefs;
import com.dorvavia.ejb.cm.file.Files;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteInputWrapper;
import com.dorvavia.ejb.rmi.RemoteOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

/**
 * A helper class for implementing ContentRefs and
 * Components-compatible classes on top of the Files interface.
 */
public abstract class FilesContentBase
    implements Components, ContentRefs, Files
{
    /**
     * Group name to a map of component name to String value; filled lazily by initializeGroups.
     */
    protected Map componentGroups;
    /**
     * Group name to a map of reference name to content id string; getRef turns each string into a
     * FilesContentId.
     */
    protected Map referenceGroups;
    /**
     * Set to true before loading starts, so group accesses made during initializeGroupsInternal do
     * not start loading again, and a failed load is not retried.
     */
    protected boolean isInitialized;
    /**
     * Target of every file operation in this class.
     */
    protected Files filesImpl;

    protected FilesContentBase(Files filesImp) {
        this.filesImpl = filesImp;
        isInitialized = false;
        componentGroups = new HashMap();
        referenceGroups = new HashMap();
    }

    public void init(DataSource ds) {
    }

    public void setContentId(VersionedContentId versionedId) {
    }

    public void newVersion(VersionedContentId newId,
                           VersionedContentId oldId,
                           boolean removeFromOld) {
    }

    public void load() {
    }

    public void store() {
    }

    public void close() {
    }

    public void clearAllGroups() {
        // Iterates over a copy of the names, because clearGroup removes and re-puts the group in
        // componentGroups, which would break an iterator over the live key set.
        Iterator it = new ArrayList(getGroupNames()).iterator();
        while (it.hasNext()) {
            String groupName = (String) it.next();
            clearGroup(groupName);
        }
    }

    public void clearAllRefGroups() {
        Iterator it = new ArrayList(getRefGroupNames()).iterator();
        while (it.hasNext()) {
            String groupName = (String) it.next();
            clearRefGroup(groupName);
        }
    }

    /**
     * The emptied map replaces the group, and because it is empty, setGroupInternal does not call
     * storeGroup for it.
     */
    public void clearGroup(String groupName) {
        Map group = getGroup(groupName);
        group.clear();
        setGroup(groupName, group, true);
    }

    public void clearRefGroup(String groupName) {
        Map group = getRefGroup(groupName);
        group.clear();
        setRefGroup(groupName, group, true);
    }

    public String getValue(String groupName, String name) {
        Map group = getGroup(groupName);
        return (String) group.get(name);
    }

    /**
     * getGroup returns the stored map itself, so the put already changes it; setGroup is still
     * needed because it calls storeGroup to persist the change.
     */
    public void setValue(String groupName, String name, String value) {
        Map group = getGroup(groupName);
        group.put(name, value);
        setGroup(groupName, group, false);
    }

    public ContentId getRef(String groupName, String name) {
        Map group = getRefGroup(groupName);
        String refStr = (String) group.get(name);
        // An unknown name, or one in a group that did not exist, gives null.
        if (refStr == null)
            return null;
        else
            return new FilesContentId(refStr);
    }

    public void setRef(String groupName, String name, ContentId ref) {
        Map group = getRefGroup(groupName);
        // ref must not be null; only its id string is kept.
        group.put(name, ref.getContentIdString());
        setRefGroup(groupName, group, false);
    }

    /**
     * A missing group is created empty and registered, so it shows up in getGroupNames, but it is
     * not stored until it gets an entry.
     */
    public Map getGroup(String groupName) {
        initializeGroups();
        Map group = (Map) componentGroups.get(groupName);
        if (group == null) {
            group = newGroup();
            setGroup(groupName, group, false);
        }
        return group;
    }

    public void setGroup(String groupName,
                         Map components,
                         boolean removeOthers) {
        setGroupInternal(groupName, components, removeOthers, false);
    }

    public Map getRefGroup(String groupName) {
        initializeGroups();
        Map group = (Map) referenceGroups.get(groupName);
        if (group == null) {
            group = newGroup();
            setRefGroup(groupName, group, false);
        }
        return group;
    }

    public void setRefGroup(String groupName,
                            Map contentRefs,
                            boolean removeOthers) {
        setGroupInternal(groupName, contentRefs, removeOthers, true);
    }

    public Set getGroupNames() {
        initializeGroups();
        return componentGroups.keySet();
    }

    public Set getRefGroupNames() {
        initializeGroups();
        return referenceGroups.keySet();
    }

    public Set getComponentNames(String groupName) {
        Map group = getGroup(groupName);
        return group.keySet();
    }

    public Set getContentRefNames(String groupName) {
        Map group = getRefGroup(groupName);
        return group.keySet();
    }

    public ContentFileInfo getFileInfo(String path)
            throws IOException {
        return filesImpl.getFileInfo(path);
    }

    public ContentFileInfo[] listFiles(String relDir, boolean recursive)
            throws IOException {
        return filesImpl.listFiles(relDir, recursive);
    }

    public void createDirectory(String relPath, boolean createParents)
            throws IOException {
        filesImpl.createDirectory(relPath, createParents);
    }

    public void deleteDirectory(String path, boolean deleteChildren)
            throws IOException {
        // A leading slash is dropped so the delegate gets a relative path; an empty path makes
        // charAt throw.
        if (path.charAt(0) == '/')
            path = path.substring(1);
        // The subclass hook runs before the delegate deletion, and an IOException from it stops
        // the delegate call.
        deleteDirectoryInternal(path, deleteChildren);
        filesImpl.deleteDirectory(path, deleteChildren);
    }

    public void importFile(String path, RemoteInputStream data)
            throws IOException {
        ByteArrayOutputStream groupData = null;
        if (path.charAt(0) == '/')
            path = path.substring(1);
        // For group files, groupData is handed to the wrapper along with the stream, and after the
        // import its collected bytes are passed to loadGroup with the path as the group name.
        if (isGroupFile(path)) {
            groupData = new ByteArrayOutputStream();
            RemoteInputStream dataCopier =
                new RemoteInputWrapper(data, groupData, false);
            data = dataCopier;
        }
        filesImpl.importFile(path, data);
        if (groupData != null)
            loadGroup(path, groupData.toByteArray());
    }

    public void importFile(String path, byte[] data) throws IOException {
        ByteArrayOutputStream groupData = null;
        if (path.charAt(0) == '/')
            path = path.substring(1);
        // The bytes are written to the delegate first and then parsed as a group from the same
        // array.
        filesImpl.importFile(path, data);
        if (isGroupFile(path)) {
            loadGroup(path, data);
        }
    }

    public void exportFile(String relPath, RemoteOutputStream data)
            throws IOException {
        filesImpl.exportFile(relPath, data);
    }

    public byte[] exportFile(String relPath)
            throws IOException {
        return filesImpl.exportFile(relPath);
    }

    public void deleteFile(String path) throws IOException {
        if (path.charAt(0) == '/')
            path = path.substring(1);
        // The subclass hook runs before the delegate deletes the file.
        deleteFileInternal(path);
        filesImpl.deleteFile(path);
    }

    /**
     * Component groups are loaded before reference groups; an IOException becomes an
     * IllegalStateException, and the flag stays set, so the maps keep whatever was loaded before
     * the failure.
     */
    protected void initializeGroups() {
        if (isInitialized == false) {
            try {
                isInitialized = true;
                initializeGroupsInternal(false);
                initializeGroupsInternal(true);
            } catch (IOException e) {
                throw new IllegalStateException("Error initializing groups" +
                                                e.getMessage());
            }
        }
    }

    protected void setGroupInternal(String groupName,
                                    Map groupMap,
                                    boolean removeOthers,
                                    boolean isReferences) {
        // With removeOthers the given map becomes the group; otherwise its entries are merged into
        // the existing group. Example: the group holds {a=1} and {b=2} is given; false gives {a=1,
        // b=2}, true gives {b=2}.
        Map groups = isReferences ? referenceGroups : componentGroups;
        if (removeOthers) {
            // The given map replaces the existing group entirely.
            groups.remove(groupName);
        } else {
            Map group = (Map) groups.get(groupName);
            if (group == null)
                group = newGroup();
            group.putAll(groupMap);
            groupMap = group;
        }
        groups.put(groupName, groupMap);
        try {
            // Empty groups are never written, so clearing a group changes only the in-memory map.
            if (groupMap.size() > 0)
                storeGroup(groupName, groupMap, isReferences);
        } catch (IOException e) {
            throw new IllegalStateException("Error storing group: " +
                                            e.getMessage());
        }
    }

    /**
     * Returns false because every change has already been stored in setGroupInternal.
     */
    public boolean isDirty() {
        return false;
    }

    /**
     * Subclass hooks: newGroup supplies group maps, isGroupFile picks the paths that hold group
     * data, and storeGroup, loadGroup and initializeGroupsInternal convert groups to and from
     * files.
     */
    protected abstract Map newGroup();
    protected abstract void deleteDirectoryInternal(String path,
                                                    boolean deleteChildren)
        throws IOException;
    protected abstract void deleteFileInternal(String path)
        throws IOException;
    protected abstract void storeGroup(String groupName, Map group,
                                       boolean isReferences)
        throws IOException;
    protected abstract void loadGroup(String groupName, byte[] data)
        throws IOException;
    protected abstract boolean isGroupFile(String path);
    protected abstract void initializeGroupsInternal(boolean isReferences)
        throws IOException;
}
