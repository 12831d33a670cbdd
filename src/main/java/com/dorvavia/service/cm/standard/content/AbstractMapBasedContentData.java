/*
 * Provides content data as three kinds of named groups: components with String values, content
 * references with ContentId values, and files with String file ids. Each kind is an outer map from
 * group name to an inner map from entry name to value. Subclasses supply the three outer maps, and
 * every read, write, copy, comparison and string form here works on those maps directly. Reads of
 * an unknown group see an empty map. Writes go through setGroupComponent, where a null value
 * removes an entry and also drops its group once that group is empty.
 */
package com.dorvavia.service.cm.standard.content;

import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentDataRead;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMapBasedContentData implements ContentData,
        Serializable {
    static final long serialVersionUID = -1L;

    /**
     * Zero-length prototype so toArray returns a String[]; a map with no keys gets this shared
     * empty array back.
     */
    private static final String[] STRING_ARRAY_TYPE = new String[0];

    /**
     * Must return the same stored, mutable map on every call, because setGroupComponent and copy
     * put groups straight into whatever map this returns.
     */
    protected abstract Map getAllComponentGroups();

    protected abstract Map getAllReferenceGroups();

    protected abstract Map getAllFileGroups();

    public String[] getComponentGroupNames() {
        return getKeyArray(getAllComponentGroups());
    }

    /**
     * An unknown group yields an empty array, because getComponentGroup substitutes an empty map.
     */
    public String[] getComponentNames(String group) {
        return getKeyArray(getComponentGroup(group));
    }

    /**
     * Returns null when either the group or the name is absent; the cast relies on component
     * groups holding only Strings.
     */
    public String getComponent(String group, String name) {
        return (String) getComponentGroup(group).get(name);
    }

    public String[] getContentReferenceGroupNames() {
        return getKeyArray(getAllReferenceGroups());
    }

    public String[] getContentReferenceNames(String group) {
        return getKeyArray(getReferenceGroup(group));
    }

    /**
     * Returns null for an absent group or name; reference groups must hold only ContentId values
     * for this cast.
     */
    public ContentId getContentReference(String group, String name) {
        return (ContentId) getReferenceGroup(group).get(name);
    }

    public String[] getFileGroupNames() {
        return getKeyArray(getAllFileGroups());
    }

    public String[] getFileNames(String group) {
        return getKeyArray(getFileGroup(group));
    }

    public String getFile(String group, String name) {
        return (String) getFileGroup(group).get(name);
    }

    /**
     * Passing a null value deletes the component rather than storing null.
     */
    public void setComponent(String groupName, String name, String value) {
        setGroupComponent(getAllComponentGroups(), groupName, name, value);
    }

    public void setContentReference(String groupName, String name, ContentId contentId) {
        setGroupComponent(getAllReferenceGroups(), groupName, name, contentId);
    }

    public void setFile(String groupName, String name, String fileId) {
        setGroupComponent(getAllFileGroups(), groupName, name, fileId);
    }

    /**
     * For each kind, builds a new inner map per source group and puts it under that name,
     * replacing any existing group of the same name wholesale. Groups held here but not in the
     * source are left untouched, so this merges rather than clears. The source is read only
     * through ContentDataRead, so any implementation can be copied. Unlike setGroupComponent, this
     * takes no locks.
     */
    public void copy(ContentDataRead contentDataRead) {
        Map componentGroups = getAllComponentGroups();
        String[] cGroupNames = contentDataRead.getComponentGroupNames();

        for (int g = 0; g < cGroupNames.length; g++) {
            // A new map per group keeps this object from sharing inner maps with the source.
            Map cGroup = new HashMap();
            String cGroupName = cGroupNames[g];
            String[] cNames = contentDataRead.getComponentNames(cGroupName);

            for (int c = 0; c < cNames.length; c++) {
                Object v = contentDataRead.getComponent(cGroupName, cNames[c]);
                cGroup.put(cNames[c], v);
            }

            componentGroups.put(cGroupName, cGroup);
        }

        Map referenceGroups = getAllReferenceGroups();
        String[] rGroupNames = contentDataRead.getContentReferenceGroupNames();

        for (int g = 0; g < rGroupNames.length; g++) {
            Map rGroup = new HashMap();
            String rGroupName = rGroupNames[g];
            String[] rNames = contentDataRead.getContentReferenceNames(rGroupName);

            for (int r = 0; r < rNames.length; r++) {
                Object v = contentDataRead.getContentReference(rGroupName, rNames[r]);
                rGroup.put(rNames[r], v);
            }

            referenceGroups.put(rGroupName, rGroup);
        }

        Map fileGroups = getAllFileGroups();
        String[] fGroupNames = contentDataRead.getFileGroupNames();

        for (int g = 0; g < fGroupNames.length; g++) {
            Map fGroup = new HashMap();
            String fGroupName = fGroupNames[g];
            String[] fNames = contentDataRead.getFileNames(fGroupName);

            for (int f = 0; f < fNames.length; f++) {
                Object v = contentDataRead.getFile(fGroupName, fNames[f]);
                fGroup.put(fNames[f], v);
            }

            fileGroups.put(fGroupName, fGroup);
        }
    }

    /**
     * Returns the live inner map, or an immutable empty map for an unknown group, so callers must
     * not write to the result.
     */
    protected Map getComponentGroup(String groupName) {
        Map group = (Map) getAllComponentGroups().get(groupName);

        return group != null ? group : Collections.EMPTY_MAP;
    }

    protected Map getReferenceGroup(String groupName) {
        Map group = (Map) getAllReferenceGroups().get(groupName);

        return group != null ? group : Collections.EMPTY_MAP;
    }

    protected Map getFileGroup(String groupName) {
        Map group = (Map) getAllFileGroups().get(groupName);

        return group != null ? group : Collections.EMPTY_MAP;
    }

    /**
     * The view blocks writes by callers but still shows later changes to the stored group.
     */
    public Map getReadOnlyComponentGroup(String groupName) {
        return Collections.unmodifiableMap(getComponentGroup(groupName));
    }

    public Map getReadOnlyReferenceGroup(String groupName) {
        return Collections.unmodifiableMap(getReferenceGroup(groupName));
    }

    public Map getReadOnlyFileGroup(String groupName) {
        return Collections.unmodifiableMap(getFileGroup(groupName));
    }

    /**
     * Locks the outer map, then the inner group. A non-null value creates the group on demand and
     * puts the entry. A null value removes the entry, and the group is removed too once it is
     * empty; a null value for an unknown group does nothing. Example: if group "g" holds only "a",
     * setting "g"/"a" to null removes "g", so it no longer appears among the group names.
     */
    protected void setGroupComponent(Map groups, String groupName, String groupComponentName,
            Object groupComponentValue) {
        synchronized (groups) {
            Map group = (Map) groups.get(groupName);

            if (groupComponentValue != null) {
                if (group == null) {
                    group = new HashMap();
                    groups.put(groupName, group);
                }

                synchronized (group) {
                    group.put(groupComponentName, groupComponentValue);
                }
            } else if (group != null) {
                synchronized (group) {
                    group.remove(groupComponentName);

                    if (group.size() == 0) {
                        groups.remove(groupName);
                    }
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the three map hashes into a seed with a multiplier of 37, so equal maps always
        // give equal hashes, as equals requires.
        int hash = 4711;

        hash = 37 * hash + getAllComponentGroups().hashCode();
        hash = 37 * hash + getAllReferenceGroups().hashCode();
        hash = 37 * hash + getAllFileGroups().hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object other) {
        // The hash comparison is a cheap early rejection. A ContentDataRead that is not map-based
        // is first copied into a StdContentData so that its maps can be compared.
        if ((other instanceof ContentDataRead) && (other.hashCode() == hashCode())) {
            AbstractMapBasedContentData oData = ((other instanceof AbstractMapBasedContentData) ? ((AbstractMapBasedContentData) other) : new StdContentData(
                    ((ContentDataRead) other)));

            Map oCGroup = oData.getAllComponentGroups();
            Map oRGroup = oData.getAllReferenceGroups();
            Map oFGroup = oData.getAllFileGroups();

            return getAllComponentGroups().equals(oCGroup)
                    && getAllReferenceGroups().equals(oRGroup)
                    && getAllFileGroups().equals(oFGroup);
        }

        return false;
    }

    @Override
    public String toString() {
        return "COMPONENTS:" + getAllComponentGroups().toString() + ", REFERENCES:"
                + getAllReferenceGroups().toString() + ", FILE:" + getAllFileGroups().toString();
    }

    /**
     * Only the keys are returned, in the map's own iteration order.
     */
    private static String[] getKeyArray(Map stringKeyMap) {
        return (String[]) stringKeyMap.keySet().toArray(STRING_ARRAY_TYPE);
    }
}
