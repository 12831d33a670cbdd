package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Hash;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class that represents the difference between two versions of the group and name data.
 */
@PublicApi
public class GroupNameDataDiff implements Serializable
{
    /**
     * Keys are GroupNameKeys, so group and name are trimmed and null turns into "" before lookup.
     */
    private final HashMap diff = new HashMap();

    /**
     * Create an empty diff.
     */
    public GroupNameDataDiff()
    {
        super();
    }

    /**
     * Set or update a piece of diff data, i.e. a specific group name key pair.
     *
     * @param groupName   the group name of the key
     * @param name        the name of the key
     * @param newValue    the new value
     * @return the old mapped object for the key
     */
    public synchronized Object addDiff(String groupName, String name, Object newValue)
    {
        // Null values are stored; put returns null both for a new key and for a key that held
        // null.
        return diff.put(new GroupNameKey(groupName, name), newValue);
    }

    /**
     * Add all diff entries from the other diff.
     *
     * @param other the other diff that should be added to this diff.
     */
    public void addDiffs(GroupNameDataDiff other)
    {
        addDiffsInternal(other);
    }

    /**
     * For use by sub classes.
     *
     * @see #addDiffs(GroupNameDataDiff)
     */
    protected synchronized void addDiffsInternal(GroupNameDataDiff other)
    {
        // Goes through addDiff, so subclass overrides apply. Adding a diff to itself works: every
        // key already exists, so put makes no structural change and the iterator stays valid.
        for (Iterator iterator = other.getEntries();
             iterator.hasNext();
            )
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            GroupNameKey key = (GroupNameKey)entry.getKey();
            Object value = entry.getValue();

            addDiff(key.getGroupName(), key.getName(), value);
        }
    }

    /**
     * Add diffs from a diff with import data format.
     *
     * @param groupName   the group name of the key
     * @param nameValuePairs   data map containing a <em>name</em> to
     *                         <em>value</em> mapping
     */
    public synchronized void addDiffs(String groupName, Map nameValuePairs)
    {
        Iterator iterator = nameValuePairs.keySet().iterator();
        while (iterator.hasNext()) {
            String name = (String)iterator.next();
            addDiff(groupName, name, nameValuePairs.get(name));
        }
    }

    /**
     * Clear this data diff.
     */
    public synchronized void clear()
    {
        diff.clear();
    }

    /**
     * Get the entries (Map.Entry objects keyed by GroupNameKey) of this diff.
     */
    public synchronized Iterator getEntries()
    {
        // The iterator runs over the live map; adding a new key or clearing while it is in use may
        // make it throw ConcurrentModificationException.
        return diff.entrySet().iterator();
    }

    /**
     * Check if this object contains data.
     *
     * @return true if it any diff data is stored in this object.
     */
    public synchronized boolean containsData()
    {
        return diff.size() > 0;
    }

    /**
     * Holds a group name and a name.
     */
    public static class GroupNameKey implements Serializable
    {
        public final String groupName;
        public final String name;
        private transient int hash;

        public GroupNameKey(String groupName, String name)
        {
            // Null becomes "" and whitespace is trimmed, so (" a ", null) equals ("a", "").
            this.groupName = cleanUpKeyString(groupName);
            this.name = cleanUpKeyString(name);
        }

        public int hashCode()
        {
            // 0 means not computed; the field is transient, so the hash is recomputed after
            // deserialization.
            if (hash == 0) {
                hash = Hash.hash(name, Hash.hash(groupName));
            }
            return hash;
        }

        public boolean equals(Object another)
        {
            if (another instanceof GroupNameKey)
            {
                GroupNameKey key = (GroupNameKey)another;
                // Neither field is ever null after cleanUpKeyString, so no null check is needed
                // here.
                return key.groupName.equals(groupName) && key.name.equals(name);
            }
            else
            {
                return false;
            }
        }

        public static String cleanUpKeyString(String keyCandidate)
        {
            String result = keyCandidate != null ? keyCandidate : "";
            return result.trim();
        }

        public String getGroupName()
        {
            return groupName;
        }

        public String getName()
        {
            return name;
        }

        public String toString()
        {
            return "[GroupNameKey: group='" + groupName + "', name='" + name + "']";
        }
    }
}
