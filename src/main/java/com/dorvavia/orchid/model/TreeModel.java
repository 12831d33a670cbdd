package com.dorvavia.orchid.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An model representing a hierarchical list of entries. <br>
 * <br>
 * Supports following list operations:<br>
 * <li>expandEntry</li> <li>contractEntry</li> <li>removeEntry</li> <li>
 * select</li> <li>unselect</li> <br>
 */
@PublicApi
public abstract class TreeModel extends OrchidModelImpl {
    private AtomicLong _idCounter;

    private Set<String> expandedPaths = Collections
            .synchronizedSet(new HashSet<String>());

    /** Entries known to the model, making it possible to refresh entries. */
    private Map<String, TreeEntry> _entries;

    /** Visible selected entries, keyed by entry id. */
    private Map<String, TreeEntry> _selected;

    /**
     * Hidden selected entries, keyed by persistent path; they are selected
     * again in expandEntry(TreeEntry).
     */
    private Map<String, TreeEntry> _invisibleSelected;

    /**
     * Flag indicating if hidden selected entries will be turned on (default:
     * true).
     */
    private AtomicBoolean _stateful;

    /**
     * Flag indicating if multi-selection will be supported (default false).
     */
    private AtomicBoolean _multiSelectable;

    private TreeEntry rootEntry;

    /**
     * ConcurrentHashMap rejects null keys, so entry ids and persistent paths used with these maps
     * must be non-null.
     */
    public TreeModel() {
        _entries = new ConcurrentHashMap<String, TreeEntry>();
        _selected = new ConcurrentHashMap<String, TreeEntry>();
        _invisibleSelected = new ConcurrentHashMap<String, TreeEntry>();
        _idCounter = new AtomicLong(0);
        _stateful = new AtomicBoolean(true);
        _multiSelectable = new AtomicBoolean(false);
    }

    public void clearAll() {
        _entries.clear();
        _selected.clear();
        _invisibleSelected.clear();
        expandedPaths.clear();
        _idCounter.set(0L);
        rootEntry = null;
    }

    /**
     * Ids start at "1" and restart after clearAll, so they are unique only between resets.
     */
    public String getNextId() {
        return String.valueOf(_idCounter.incrementAndGet());
    }

    /**
     * Order matters: expanded flags are captured before removeChildren drops the children, and
     * removal moves selected entries to the hidden map when stateful.
     */
    public void refreshTree() {
        resetAllExpanded();
        rememberExpanded(rootEntry);
        removeChildren(rootEntry);
        refreshTree(rootEntry);
    }

    /**
     * Entries with a null persistent path are not remembered and come back contracted.
     */
    private void rememberExpanded(TreeEntry entry) {
        boolean expanded = entry.isExpanded();
        if (expanded) {
            setExpanded(entry);
        }
        TreeEntry[] entries = entry.getChildEntries();
        for (int i = 0; entries != null && i < entries.length; i++) {
            rememberExpanded(entries[i]);
        }
    }

    private void refreshTree(TreeEntry entry) {
        if (entry == null) {
            return;
        }
        // Read before refreshEntry runs; an expanded entry is expanded again, recursing through
        // expandEntry.
        boolean expanded = isExpanded(entry);
        refreshEntry(entry);
        if (expanded) {
            expandEntry(entry);
        } else {
            if (checkExpandable(entry)) {
                entry.setExpandable(true);
            }
        }
    }

    /**
     * Expand entry and flag all its children with expandable property
     * 
     * @param entry
     */
    public void expandEntry(TreeEntry entry, boolean refresh) {
        expandEntry(entry);
    }

    public void expandEntry(TreeEntry entry) {
        List children = getChildren(entry);
        TreeEntry[] childEntries = new TreeEntry[children.size()];
        Iterator iter = children.iterator();
        int i = 0;
        while (iter.hasNext()) {
            TreeEntry child = (TreeEntry) iter.next();
            // Registers the child first so it can be found by id during the recursive refresh
            // below.
            setEntry(child);
            if (checkExpandable(child)) {
                child.setExpandable(true);
            } else {
                child.setExpandable(false);
            }
            // A hidden selection is restored once its path is visible again; in single-select mode
            // this clears all other selections.
            if (getPersistentPath(child) != null
                    && _invisibleSelected.containsKey(getPersistentPath(child))) {
                select(child);
            }
            childEntries[i++] = child;
            refreshTree(child);
        }
        entry.setChildEntries(childEntries);
        entry.setExpanded(true);
        setExpanded(entry);
    }

    private boolean isExpanded(TreeEntry entry) {
        String path = getPersistentPath(entry);
        return expandedPaths.contains(path);
    }

    private void setExpanded(TreeEntry entry) {
        String path = getPersistentPath(entry);
        if (path != null) {
            expandedPaths.add(path);
        }
    }

    private void removeExpanded(TreeEntry entry) {
        String path = getPersistentPath(entry);
        if (path != null) {
            expandedPaths.remove(path);
        }
    }

    /**
     * Replaces the remembered paths instead of merging, then rebuilds the whole tree from the
     * root.
     */
    public void refreshWithExpandedPaths(String[] paths) {
        resetAllExpanded();
        for (int i = 0; i < paths.length; i++) {
            expandedPaths.add(paths[i]);
        }
        removeChildren(rootEntry);
        refreshTree(rootEntry);
    }

    /**
     * Order follows the backing HashSet and is unspecified.
     */
    public String[] getExpandedPaths() {
        String[] paths = new String[expandedPaths.size()];
        Iterator iter = expandedPaths.iterator();
        int i = 0;
        while (iter.hasNext()) {
            paths[i++] = (String) iter.next();
        }
        return paths;
    }

    private void resetAllExpanded() {
        expandedPaths.clear();
    }

    /**
     * Build a slash separated path from root node, to entry. If the entry has
     * a null persistent id, then return null.
     * 
     * @param entry
     */
    public String getPersistentPath(TreeEntry entry) {
        // Root "a" with child "b" gives "/a/b". If the parent's path is null, concatenation
        // produces "null/b".
        String path = null;
        String persistentId = entry.getPersistentId();
        if (persistentId != null) {
            path = "/" + persistentId;
            TreeEntry parent = entry.getParent();
            if (parent != null) {
                String parentPath = getPersistentPath(parent);
                path = parentPath + path;

            }
        }
        return path;
    }

    public abstract boolean refreshEntry(TreeEntry entry);

    /**
     * Expand entry if it is contracted, contract entry if it is expanded.
     * 
     * @param id
     */
    public void toggleExpanded(String id) {
        TreeEntry entry = _entries.get(id);
        if (entry == null) {
            return;
        }
        if (entry.isExpanded()) {
            contractEntry(entry);
        } else {
            expandEntry(entry);
        }
    }

    /**
     * Return child nodes of specified entry.
     * 
     * @param entry
     */
    abstract public List getChildren(TreeEntry entry);

    abstract public boolean checkExpandable(TreeEntry entry);

    public void setStateful(boolean stateful) {
        _stateful.set(stateful);
    }

    public boolean getStateful() {
        return _stateful.get();
    }

    public void setMultiSelectable(boolean multiSelectable) {
        _multiSelectable.set(multiSelectable);
    }

    public boolean getMultiSelectable() {
        return _multiSelectable.get();
    }

    /** Contract entry; children are removed unless the model is stateful. */
    public void contractEntry(TreeEntry entry) {
        contractEntry(entry, !_stateful.get());
    }

    /**
     * Contract entry; children are removed if remove is true, otherwise their
     * selections are hidden.
     */
    public void contractEntry(TreeEntry entry, boolean remove) {
        entry.setExpanded(false);
        if (remove) {
            removeChildren(entry);
            entry.setChildEntries(null);
        } else {
            hideSelectedChildren(entry);
        }
        // Only this entry's path is forgotten; descendants keep theirs, so re-expanding restores
        // their expanded state.
        removeExpanded(entry);
    }

    private void removeChildren(TreeEntry entry) {
        TreeEntry[] children = entry.getChildEntries();
        for (int i = 0; children != null && i < children.length; i++) {
            removeEntry(children[i]);
        }
        entry.setChildEntries(null);
    }

    /** Remove entry will recursively remove all entry's children. */
    public void removeEntry(TreeEntry entry) {
        removeChildren(entry);
        _entries.remove(entry.getEntryId());
        // The hidden copy is keyed by persistent path, so expandEntry can select it again even
        // after a new entry object with a new id is built.
        if (_stateful.get() && _selected.containsKey(entry.getEntryId())
                && getPersistentPath(entry) != null) {
            _invisibleSelected.put(getPersistentPath(entry), entry);
        }
        _selected.remove(entry.getEntryId());
    }

    /**
     * Get an entry, or null, if the entry with given id can not be found.
     * 
     * @param entryId
     */
    public TreeEntry getEntry(String entryId) {
        return _entries.get(entryId);
    }

    /**
     * Get root entry, or null, if no root entry set.
     * 
     */
    public TreeEntry getRootEntry() {
        return rootEntry;
    }

    public void setRootEntry(TreeEntry rootEntry) {
        setEntry(rootEntry);
        this.rootEntry = rootEntry;
    }

    /**
     * An id already registered keeps its first object, but the selection maps take this new
     * object.
     */
    public void setEntry(TreeEntry treeEntry) {
        syncSelected(treeEntry);
        if (!_entries.containsKey(treeEntry.getEntryId())) {
            _entries.put(treeEntry.getEntryId(), treeEntry);
        }
    }

    /**
     * Return number of selected entries. If multi-selection is on, return
     * number of all selected entries; if multi-selection is off, return 0 or 1.
     * If hidden selection is on, also count hidden selected entry.
     */
    public int getNumberOfSelecteEntries() {
        return getNumberOfSelectedEntries();
    }

    /**
     * Return number of selected entries. If multi-selection is on, return
     * number of all selected entries; if multi-selection is off, return 0 or 1.
     * If hidden selection is on, also count hidden selected entry.
     */
    public int getNumberOfSelectedEntries() {
        // Example: 2 visible and 3 hidden selections give 5 when stateful and 2 otherwise.
        int num = _selected.size();
        if (_stateful.get()) {
            num += _invisibleSelected.size();
        }
        return num;
    }

    /**
     * Return number of visible selected entries, not counting hidden selected
     * entries.
     */
    public int getNumberOfVisibleSelectedEntries() {
        return _selected.size();
    }

    /**
     * Get first selected entry, or null if no entry is selected.
     * 
     */
    public TreeEntry getSelectedEntry() {
        Iterator iter = getSelectedEntries();
        if (iter.hasNext()) {
            return (TreeEntry) iter.next();
        }
        return null;
    }

    /**
     * A snapshot list with visible entries first; hidden ones stay stored even when stateful is
     * off, just not returned.
     */
    public Iterator getSelectedEntries() {
        ArrayList list = new ArrayList(_selected.values());
        if (_stateful.get()) {
            list.addAll(_invisibleSelected.values());
        }
        return list.iterator();
    }

    public void select(TreeEntry entry) {
        if (_stateful.get() && getPersistentPath(entry) != null) {
            _invisibleSelected.remove(getPersistentPath(entry));
        }
        // In single-select mode unselectAll also clears hidden selections.
        if (_multiSelectable.get()) {
            _selected.put(entry.getEntryId(), entry);
        } else {
            unselectAll();
            _selected.put(entry.getEntryId(), entry);
        }
        entry.setSelected(true);
    }

    public void unselect(TreeEntry entry) {
        unselectInternal(entry);
    }

    public Iterator getInvisibleSelectedEntries() {
        return _invisibleSelected.values().iterator();
    }

    /**
     * Recurses through all descendants, moving each visible selection to the hidden map under its
     * persistent path.
     */
    protected void hideSelectedChildren(TreeEntry entry) {
        TreeEntry[] children = entry.getChildEntries();
        for (int i = 0; children != null && i < children.length; i++) {
            if (_selected.containsKey(children[i].getEntryId())) {
                _selected.remove(children[i].getEntryId());
                if (getPersistentPath(children[i]) != null) {
                    _invisibleSelected.put(getPersistentPath(children[i]),
                            children[i]);
                }
            }
            hideSelectedChildren(children[i]);
        }
    }

    protected void unselectInternal(TreeEntry entry) {
        entry.setSelected(false);
        _selected.remove(entry.getEntryId());
        if (getPersistentPath(entry) != null) {
            _invisibleSelected.remove(getPersistentPath(entry));
        }
    }

    public void unselectAll() {
        // Iterates over copies so removals made by unselectInternal do not change the loop.
        Map selectedClone = new HashMap(_selected);
        Iterator entries = selectedClone.values().iterator();
        while (entries.hasNext()) {
            unselectInternal((TreeEntry) entries.next());
        }
        Map invisibleSelectedClone = new HashMap(_invisibleSelected);
        Iterator hiddenEntries = invisibleSelectedClone.values()
                .iterator();
        while (hiddenEntries.hasNext()) {
            unselectInternal((TreeEntry) hiddenEntries.next());
        }
    }

    public boolean isSelected(TreeEntry entry) {
        return entry.isSelected();
    }

    public void toggleSelected(TreeEntry entry) {
        if (entry == null) {
            return;
        }
        if (isSelected(entry)) {
            unselect(entry);
        } else {
            select(entry);
        }
    }

    /**
     * Negative maxSelected means no limit. Returns true only when single-select selects or a
     * hidden selection is evicted; selecting below the limit, unselecting and refusing all return
     * false.
     */
    public boolean toggleSelected(TreeEntry entry, int maxSelected,
                                  boolean unselectInvisible) {
        if (entry == null) {
            return false;
        }
        if (isSelected(entry)) {
            unselect(entry);
        } else {
            if (maxSelected < 0) {
                maxSelected = Integer.MAX_VALUE;
            }
            if (!_multiSelectable.get()) {
                select(entry);
            } else {
                int numberOfSelectedEntries = getNumberOfSelectedEntries();
                if (numberOfSelectedEntries < maxSelected) {
                    select(entry);
                    return false;
                } else {
                    // At the limit, one hidden selection in arbitrary map order is dropped to make
                    // room. With maxSelected 0 this is the only way to select.
                    if (unselectInvisible && !_invisibleSelected.isEmpty()) {
                        _invisibleSelected.remove(_invisibleSelected.keySet()
                                .iterator().next());
                        select(entry);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Unselected entries leave the visible map but keep any hidden selection under their path.
     */
    private void syncSelected(TreeEntry entry) {
        if (entry.isSelected()) {
            if (getPersistentPath(entry) != null) {
                _invisibleSelected.remove(getPersistentPath(entry));
            }
            _selected.put(entry.getEntryId(), entry);
        } else {
            _selected.remove(entry.getEntryId());
        }
    }
}
