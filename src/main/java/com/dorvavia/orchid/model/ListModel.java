/*
 * Keeps an ordered list of entries, a map from id to entry and a map of selected entries by id,
 * and each mutator updates these together. getList rebuilds the contents through the needRefresh
 * and updateEntries hooks, clearing all three collections first, so selections survive a refresh
 * only if updateEntries adds entries that already carry the selected flag. Selection is single by
 * default, and the selected map and each entry's own flag are kept in step.
 */
package com.dorvavia.orchid.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@PublicApi
public abstract class ListModel extends OrchidModelImpl {
    protected List entries;
    protected Map entryMap;
    private boolean multiSelectable = false;
    protected Map selectedEntries;

    public ListModel() {
        entries = new ArrayList();
        entryMap = new HashMap();
        selectedEntries = new HashMap();
    }

    protected abstract boolean needRefresh();

    protected abstract void updateEntries();

    public void setMultiSelectable(boolean multiSelectable) {
        this.multiSelectable = multiSelectable;
    }

    public boolean isMultiSelectable() {
        return multiSelectable;
    }

    public void removeEntry(ListEntry entry) {
        selectedEntries.remove(entry.getEntryId());
        // List.remove compares with equals(Object), so unless a subclass overrides it only this
        // same instance is removed.
        entries.remove(entry);
        entryMap.remove(entry.getEntryId());
    }

    public List getList() {
        if (needRefresh()) {
            clearEntries();
            updateEntries();
        }
        return entries;
    }

    public ListEntry getEntry(String entryId) {
        return (ListEntry) entryMap.get(entryId);
    }

    public void addEntry(ListEntry entry) {
        addEntry(entry, entries.size());
    }

    /**
     * Any position outside 0 to size, for example -1 or size + 1, appends instead of throwing. An
     * entry whose id is already present replaces it in the map, while both objects stay in the
     * list.
     */
    public void addEntry(ListEntry entry, int position) {
        if (entry == null) {
            return;
        }
        // Records the entry as selected, or drops its id from the selected map, according to the
        // flag it already carries.
        syncSelected(entry);
        if (position >= 0 && position <= entries.size()) {
            entries.add(position, entry);
        } else {
            entries.add(entry);
        }
        entryMap.put(entry.getEntryId(), entry);
    }

    public void clearEntries() {
        entries.clear();
        entryMap.clear();
        selectedEntries.clear();
    }

    public ListEntry getSelectedEntry() {
        // With several selections, which entry comes first depends on HashMap iteration order, not
        // list order.
        Iterator iter = getSelectedEntries();
        if (iter.hasNext()) {
            return (ListEntry) iter.next();
        }
        return null;
    }

    public Iterator getSelectedEntries() {
        return selectedEntries.values().iterator();
    }

    public void select(ListEntry entry) {
        if (multiSelectable) {
            selectedEntries.put(entry.getEntryId(), entry);
        } else {
            // In single-selection mode this clears every previous selection, including their
            // flags, before the new entry is stored.
            unselectAll();
            selectedEntries.put(entry.getEntryId(), entry);
        }
        entry.setSelected(true);
    }

    public void unselect(ListEntry entry) {
        unselectInternal(entry);
    }

    private void unselectInternal(ListEntry entry) {
        entry.setSelected(false);
        selectedEntries.remove(entry.getEntryId());
    }

    public void unselectAll() {
        // iterate over a copy, unselectInternal removes from selectedEntries
        Iterator entries = new ArrayList(selectedEntries.values()).iterator();
        while (entries.hasNext()) {
            unselectInternal((ListEntry) entries.next());
        }
    }

    public boolean isSelected(ListEntry entry) {
        // Reads the entry's own flag, so an entry flagged selected but never added still counts as
        // selected.
        return entry.isSelected();
    }

    public void toggleSelected(ListEntry entry) {
        if (entry == null) {
            return;
        }
        if (isSelected(entry)) {
            unselect(entry);
        } else {
            select(entry);
        }
    }

    private void syncSelected(ListEntry entry) {
        if (entry.isSelected()) {
            selectedEntries.put(entry.getEntryId(), entry);
        } else {
            selectedEntries.remove(entry.getEntryId());
        }
    }
}
