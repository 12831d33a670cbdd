/*
 * Holds one list item's display name, id, optional icon path and the selected and selectable
 * flags, which only callers change. ListModel stores entries by id and reads the selected flag
 * when an entry is added.
 */
package com.dorvavia.orchid.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ListEntry {
    protected String name;
    protected String entryId;
    protected String iconPath;
    protected boolean selected;
    protected boolean selectable;

    public ListEntry(String name, String entryId) {
        this.name = name;
        this.entryId = entryId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public String getName() {
        return name;
    }

    public String getEntryId() {
        return entryId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String path) {
        iconPath = path;
    }

    /**
     * Matches only when both id and name are non-null here and equal; the argument must not be
     * null, and collection methods ignore this overload because they call equals(Object).
     */
    public boolean equals(ListEntry entry) {
        return entryId != null
               && entryId.equals(entry.getEntryId()) && name != null
               && name.equals(entry.getName());
    }

}
