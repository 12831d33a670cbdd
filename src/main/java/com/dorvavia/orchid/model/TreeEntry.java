/*
 * Extends the list entry with a parent link, a child array and expandable and expanded flags for
 * tree display. The setters for expanded and expandable are package-private, so only this package
 * changes them. setChildEntries also derives expandable from the array length. getPersistentId
 * returns null here, so persistent tree paths need a subclass that returns an id.
 */
package com.dorvavia.orchid.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TreeEntry extends ListEntry {
    protected boolean expandable;
    protected boolean expanded;
    private TreeEntry[] childEntries;
    private TreeEntry parent;

    public TreeEntry(String name, String entryId, TreeEntry parent,
                     TreeEntry[] childEntries) {
        super(name, entryId);
        // Default icon; the expanded-icon getter and setter use this same field.
        iconPath = "/tree/folder0.gif";
        this.parent = parent;
        expanded = false;
        setChildEntries(childEntries);
        this.name = name;
        this.childEntries = childEntries;
        this.entryId = entryId;
        selected = false;
    }

    public void setChildEntries(TreeEntry[] childEntries) {
        this.childEntries = childEntries;
        // A null array leaves expandable unchanged, so it can stay true after children are
        // cleared.
        if (childEntries == null) {
            return;
        }
        if (childEntries.length > 0) {
            expandable = true;
        } else {
            expandable = false;
        }
    }

    public TreeEntry[] getChildEntries() {
        return childEntries;
    }

    public boolean isExpanded() {
        return expanded;
    }

    void setExpanded(boolean yes) {
        this.expanded = yes;
    }

    public boolean isExpandable() {
        return expandable;
    }

    void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public TreeEntry getParent() {
        return parent;
    }

    /** Return null if it can not be persisted between sessions. */
    public String getPersistentId() {
        return null;
    }

    public String getExpandedIconPath() {
        return getIconPath();
    }

    public void setExpandedIconPath(String path) {
        setIconPath(path);
    }
}
