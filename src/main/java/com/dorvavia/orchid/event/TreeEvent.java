/*
 * Tree widget event carrying a type, meant to be one of the two constants, and the id of the entry
 * involved.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class TreeEvent extends OrchidEvent {

    public static final int TREE_STRUCTURE_CHANGED = 1;

    public static final int TREE_ENTRY_SELECTED = 2;

    /**
     * Stays -1, which matches neither constant, until setType is called; setType accepts any int.
     */
    private int eventType = -1;

    private String treeEntryId = null;

    public TreeEvent(OWidget source) {
        super(source);
    }

    public void setType(int eventType) {
        this.eventType = eventType;
    }

    public int getType() {
        return eventType;
    }

    public void setEntryId(String id) {
        this.treeEntryId = id;
    }

    public String getEntryId() {
        return treeEntryId;
    }
}
