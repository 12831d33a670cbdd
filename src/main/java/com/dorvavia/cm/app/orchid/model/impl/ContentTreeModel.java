package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.model.AncestorModel;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.ContentInfo;
import com.dorvavia.cm.app.util.impl.ContentInfoBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.cm.util.ContentIdFilter;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.TreeEntry;
import com.dorvavia.orchid.model.TreeModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TreeModel that initilaizes itself by looking at content hierarchy on a
 * server. Provides some useful functions for accessing and setting the
 * selection state.
 * 
 * Also contains a map of ContentId:s for ujsuccessfully selected entries, i.e.
 * entries that could not be selected when setSelectedContentId() was called.
 * This allows for doing an initial null initialization of HTML FORM elements 
 * when the full tree might not yet have been expanded to "reach" all possible
 * selections that might come from the FORM.
 */
public class ContentTreeModel extends TreeModel
{
    private static String CLASS = ContentTreeModel.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private ContentId rootId = SystemIds.ROOT;
    protected CMModel contentModel;
    protected HierarchyModel hierarchyModel;
    /**
     * The two pending-selection maps mirror each other. Every placeholder is put into both, by
     * content id and by entry id, and every removal drops it from both, so getEntry can resolve
     * placeholders that are not attached to the tree.
     */
    protected Map<ContentId, TreeEntry> unsuccessfullySelectedEntries;
    protected Map<String, TreeEntry> unsuccessfullySelectedEntriesByEntryId;
    /**
     * Set only by a successful initTree. After that, setRootId rebuilds the tree at once.
     */
    boolean initialized = false;
    
    public ContentTreeModel() {
        contentModel = new CMModel();
        contentModel.setSignificantVersion(true);
        unsuccessfullySelectedEntriesByEntryId = new HashMap<String, TreeEntry>();
        unsuccessfullySelectedEntries = new HashMap<ContentId, TreeEntry>();
    }
    
    /**
     * Rebuilds the tree from rootId after clearing all selection state. If the root cannot be
     * described, the tree has no root entry and no error is raised.
     */
    public void clearAll() {
        super.clearAll();
        unsuccessfullySelectedEntries.clear();
        unsuccessfullySelectedEntriesByEntryId.clear();
        
        try {
            ContentInfo contentInfo = getContentInfo(rootId);
            if (contentInfo != null) {            
                TreeEntry rootEntry = new ContentTreeEntry(contentInfo,
                                                           contentInfo.getName(), getNextId(), null,
                                                           null);
                setRootEntry(rootEntry);
                expandEntry(rootEntry);
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initTree",
                        "Error while initaliazing tree", e);
        }
    }


    public CMModel getCMModel() {
        return contentModel;
    }

    /**
     * Only the content model receives the context. hierarchyModel must be set separately before
     * anything expands or searches, because checkExpandable, getChildren and findEntry use it
     * without a null check.
     */
    public void init(OrchidContext oc) {
        contentModel.init(oc);
    }

    public void setHierarchyModel(HierarchyModel model) {
        hierarchyModel = model;
    }

    public HierarchyModel getHierarchyModel() {
        return hierarchyModel;
    }

    /**
     * Initialises the tree with the root content as root entry and expands
     * it.
     */
    public void initTree(OrchidContext oc)
    {
        // Pending selections are dropped before the root is rebuilt. A missing root is logged, not
        // thrown, and leaves initialized false.
        try {
            unsuccessfullySelectedEntriesByEntryId.clear();
            unsuccessfullySelectedEntries.clear();
            ContentInfo contentInfo = getContentInfo(rootId);
            if (contentInfo == null) {
                throw new Exception("Could not get rootEntry for id '" + rootId
                                    + "'.");
            }

            TreeEntry rootEntry = new ContentTreeEntry(contentInfo,
                                                       contentInfo.getName(), getNextId(), null,
                                                       null);
            setRootEntry(rootEntry);
            expandEntry(rootEntry);
            initialized = true;
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initTree",
                        "Error while initaliazing tree", e);
        }
    }

    /**
     * Refreshes the entry and its ContentInfo.
     * 
     * returns true if the entry was changed, false otherwise
     */
    @Override
    public boolean refreshEntry(TreeEntry entry)
    {
        // Entries of other types are never refreshed.
        if (!(entry instanceof ContentTreeEntry)) {
            return false;
        }

        ContentTreeEntry contentEntry = (ContentTreeEntry) entry;
        ContentId id = contentEntry.getContentInfo().getId();
        // Only a versioned id can be compared with the server, so a plain ContentId never triggers
        // a refresh.
        if (id instanceof VersionedContentId) {
            if (checkIfNewerVersionExists((VersionedContentId) id)) {
                return refreshContent(contentEntry);
            }
        }

        return false;
    }

    /**
     * Only a strictly higher version on the server counts as newer. Read errors are logged and
     * count as "not newer".
     */
    protected boolean checkIfNewerVersionExists(VersionedContentId id)
    {
        try {
            ContentRead content = contentModel.getCMServer().getContent(
                    new ContentId(id));

            VersionedContentId vid = content.getContentId();
            if (vid.getVersion() > id.getVersion()) {
                return true;
            } else {
                return false;
            }
        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "checkIfNewerVersionExists",
                        "Could not get version infos for id " + id, cme);
            return false;
        }
    }

    /**
     * Refills the existing ContentInfo in place, so the entry object and its entry id stay the
     * same; its actions are cleared first, as the builders add them again. It always reports a
     * change, even when fillContentInfo only logged an error.
     */
    protected boolean refreshContent(ContentTreeEntry entry)
    {
        entry.getContentInfo().getActions().clear();
        entry.getContentInfo().getJSActions().clear();
        fillContentInfo(entry.getContentInfo(), entry.getContentInfo().getId());
        return true;
    }


    /**
     * The cast is unchecked, so only a ContentTreeEntry may be passed. Content that no longer
     * exists is reported as not expandable before the hierarchy is asked.
     */
    public boolean checkExpandable(TreeEntry treeEntry)
    {
        ContentInfo contentInfo = ((ContentTreeEntry) treeEntry)
                .getContentInfo();
        try {
            ContentId id = contentInfo.getId();
            if (!PolicyCMServerVersionUtil.contentExists(contentModel.getCMServer(), id)) {
                return false;
            }
            
            return hierarchyModel.hasChildren(id);
        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "checkExpandable",
                        "Could not get children", cme);
            return false;
        }
    }

    /**
     * Returns an entry from the entry id. This method returns the superclass
     * super.getEntry(entryId) and also looks for entries that where not 
     * "shown" in the tree when selected, but that were entered into the 
     * unsuccessfullySelectedEntries Map via setSelectedContentId()
     */
    public TreeEntry getEntry(String entryId) {
        // Entries in the tree take precedence. Placeholders are consulted only when the tree has
        // no entry with that id.
        TreeEntry entry = super.getEntry(entryId);
        if (entry == null) {
            entry = unsuccessfullySelectedEntriesByEntryId.get(entryId);
        }
        return entry;
    }
    
    /**
     * Non-content entries and hierarchy errors both give an empty list. Children whose ContentInfo
     * is null are left out.
     */
    public List getChildren(TreeEntry entry) {
        try {
            if (entry instanceof ContentTreeEntry) {
                Iterator childIds = hierarchyModel.getChildren(((ContentTreeEntry) entry)
                        .getId());
                ArrayList<ContentTreeEntry> children = new ArrayList<ContentTreeEntry>();
                while (childIds.hasNext()) {
                    ContentId contentId = (ContentId) childIds.next();
                    ContentInfo childInfo = contentModel.getContentInfo(contentId);
                    if (childInfo != null) {
                        ContentTreeEntry child = new ContentTreeEntry(
                                childInfo, childInfo.getName(),
                                getNextId(), entry, null);
                        children.add(child);
                        
                        // Check if this entry was previously selected 
                        if (unsuccessfullySelectedEntries.containsKey(contentId)) {
                            // The pending selection moves onto the real child: the child is
                            // selected, and the placeholder is dropped from both maps.
                            select(child);
                            TreeEntry te = unsuccessfullySelectedEntries.remove(contentId);
                            if (te != null) {
                                unsuccessfullySelectedEntriesByEntryId.remove(te.getEntryId());
                            }
                        }
                    }
                }
                return children;
            }
        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "getChildren",
                        "Could not get children", cme);
        }

        return new ArrayList();
    }

    /**
     * Before initTree only the id is stored. After it, the whole tree is cleared and rebuilt from
     * the new root.
     */
    public void setRootId(ContentId id) {
        this.rootId = id;
        if (initialized) {
            clearAll();
        }
    }

    
    
    public ContentId getSelectedContentId() {
        // The selected entry must be a ContentTreeEntry, otherwise this throws ClassCastException.
        ContentTreeEntry entry = (ContentTreeEntry) getSelectedEntry();
        if (entry != null) {
            ContentInfo contentInfo = entry.getContentInfo();
            if (contentInfo != null) {
                return contentInfo.getId();
            }
        }

        return null;
    }


    /**
     * Returns an array with two elements, where the 0-index
     * element is the id of the selected entry, and where the
     * 1-index element is the id of the selected entry's parent
     */
    public ContentId[] getSelectedContentIdAndParent() {
        // The parent slot stays null for the root or for a detached placeholder. Null is returned
        // when nothing is selected or the entry has no ContentInfo.
        ContentTreeEntry entry = (ContentTreeEntry) getSelectedEntry();
        ContentId[] pair = new ContentId[2];
        
        if (entry != null) {
            ContentInfo contentInfo = entry.getContentInfo();
            if (contentInfo != null) {
                pair[0] = contentInfo.getId();
                if (entry.getParent() != null && ((ContentTreeEntry)entry.getParent()).getContentInfo() != null ) {
                    pair[1] = ((ContentTreeEntry)entry.getParent()).getContentInfo().getId();
                }
                return pair;
            }
        }

        return null;
    }


    /**
     * Entries without a ContentInfo or an id are skipped, so the result can be shorter than the
     * selection.
     */
    public Iterator getSelectedContentIds() {
        Iterator iter = getSelectedEntries();
        ArrayList<ContentId> selectedIds = new ArrayList<ContentId>();
        while (iter.hasNext()) {
            ContentTreeEntry entry = (ContentTreeEntry) iter.next();
            if (entry != null) {
                ContentInfo contentInfo = entry.getContentInfo();
                if (contentInfo != null && contentInfo.getId() != null) {
                    selectedIds.add(contentInfo.getId());
                }
            }
        }
        return selectedIds.iterator();
    }

    /**
     * Returns an array of arrays, where each array contains two elements,
     * where the 0-index
     * element is the id of the selected entry, and where the
     * 1-index element is the id of the selected entry's parent
     */
    public ContentId[][] getSelectedContentIdsAndParents() {
        Iterator iter = getSelectedEntries();
        ArrayList<ContentId[]> selectedIdsAndParents = new ArrayList<ContentId[]>();
        while (iter.hasNext()) {
            ContentTreeEntry entry = (ContentTreeEntry) iter.next();
            if (entry != null) {
                ContentId[] pair = new ContentId[2];
                ContentInfo contentInfo = entry.getContentInfo();
                if (contentInfo != null && contentInfo.getId() != null) {
                    pair[0] = contentInfo.getId();
                    if (entry.getParent() != null && ((ContentTreeEntry)entry.getParent()).getContentInfo() != null ) {
                        pair[1] = ((ContentTreeEntry)entry.getParent()).getContentInfo().getId();
                    }
                    selectedIdsAndParents.add(pair);
                }
            }
        }
        // The array is sized to the list, so toArray fills it in place, and each preset inner
        // array is replaced by a collected pair.
        return selectedIdsAndParents.toArray(new ContentId[selectedIdsAndParents.size()][2]);
    }

    

    
    /**
     * Searches the tree for an entry for the given id, expanding its ancestors
     * on the way.
     * 
     * Returns the found entry, or the deepest ancestor entry reached if no
     * entry was found.
     */
    private ContentTreeEntry findEntry(ContentId id) {
        if (id == null) {
            return null;
        }
        
        // The list holds id followed by its ancestors. Matched ancestors are removed from it as
        // the walk goes down.
        AncestorModel ancestorModel = new AncestorModel(hierarchyModel);
        ancestorModel.init();
        List<ContentId> parents = null;
        try {
            parents = ancestorModel.getAncestorIds(id);
            parents.add(0, id);
        } catch (CMException cme) {
            logger.logp(Level.WARNING, CLASS, "findEntry", "Could not get parents", cme);
            return null;
        }

        ContentTreeEntry currentEntry = (ContentTreeEntry) getRootEntry();
        if (currentEntry == null) {
            return null;
        }

        boolean loop = true;
        // Walks down from the root. At each level, a child equal to id (ignoring version) ends the
        // search. A child matching a remaining ancestor is expanded if needed and becomes the next
        // level. If no child matches, the deepest entry reached is returned, so callers must
        // compare its id with id themselves. The root entry itself is never compared with id.
        l1: while (loop) {
            TreeEntry[] children = currentEntry.getChildEntries();
            for (int i = 0; children != null && i < children.length; i++) {
                ContentTreeEntry child = (ContentTreeEntry) children[i];
                if (child.getId().equalsIgnoreVersion(id)) {
                    currentEntry = child;
                    return currentEntry;
                }
                
                for (int j = parents.size()-1; j >= 0; j--) {
                    ContentId parentId = parents.get(j);
                    if (child.getId().equalsIgnoreVersion(parentId)) {
                        currentEntry = child;
                        if (!child.isExpanded()) {
                            expandEntry(child);
                        }
                        parents.remove(j);
                        // Descend into the matched ancestor
                        continue l1;
                    }
                }
            }
            
            return currentEntry;
        }

        return currentEntry;
    }

    /**
     * Unselects only an exact match, ignoring version. The search can still expand ancestors when
     * nothing is found.
     */
    public void unselectContentId(ContentId id) {
        
        ContentTreeEntry entry = findEntry(id);

        if (entry != null && entry.getId().equalsIgnoreVersion(id)) {
            unselect(entry);
        }
    }
    
    /**
     * returns true if the selection succeeded, i.e. if it was found at the
     * moment.
     */
    public boolean setSelectedContentId(ContentId id) {
        if (id == null) {
            return false;
        }
        
        // Handled here because findEntry never matches the root itself.
        if (id.equalsIgnoreVersion(rootId)) {
            select(getRootEntry());
            return true;
        }
        
        ContentTreeEntry currentEntry = findEntry(id);
        
        if (currentEntry != null && currentEntry.getId().equalsIgnoreVersion(id)) {
            select(currentEntry);
            return true;
        }
        
        // When the content is not in the tree yet, a detached placeholder is selected and recorded
        // under both keys. getEntry can then resolve it, and getChildren moves the selection onto
        // the real child once that child is loaded. The result is still false.
        logger.logp(Level.FINE, CLASS, "setSelectedContentId", 
                "Could not select content id in tree", new Object[] {id});
        TreeEntry unsuccessfulEntry = getSingleTreeEntry(id);
        select(unsuccessfulEntry);
        if (unsuccessfulEntry != null) {
            unsuccessfullySelectedEntries.put(id, unsuccessfulEntry);
            unsuccessfullySelectedEntriesByEntryId.put(unsuccessfulEntry.getEntryId(), unsuccessfulEntry);
        }
        return false;
    }

    /**
     * returns true if the selection succeeded, i.e. if it was found at the
     * moment.
     */
    public boolean setSelectedContentId(ContentId id, ContentId parentId) {
        if (parentId == null) {
            return setSelectedContentId(id);
        }

        // Only direct children of this parent are searched. When the same content appears in
        // several places, this picks the occurrence under the given parent.
        ContentTreeEntry parentEntry = findEntry(parentId);
        if (parentEntry != null) {
            if (!parentEntry.isExpanded()) {
                expandEntry(parentEntry);
            }
            
            TreeEntry[] children = parentEntry.getChildEntries();
            for (int i = 0; children != null && i < children.length; i++) {
                if (((ContentTreeEntry)children[i]).getId().equalsIgnoreVersion(id)) {
                    select(children[i]);
                    return true;
                }
            }
        }
        
        // Same placeholder fallback as the single-id version.
        logger.logp(Level.INFO, CLASS, "setSelectedContentId", 
                "Could not select content id in tree", new Object[] {id});
        TreeEntry unsuccessfulEntry = getSingleTreeEntry(id);
        select(unsuccessfulEntry);
        if (unsuccessfulEntry != null) {
            unsuccessfullySelectedEntries.put(id, unsuccessfulEntry);
            unsuccessfullySelectedEntriesByEntryId.put(unsuccessfulEntry.getEntryId(), unsuccessfulEntry);
        }
        return false;
    }

    /**
     * Selects all entries corresponding to the elements in the array, and
     * expands their parents if necessary.
     * 
     * returns a List consisting of all ids that were unsuccessfully selected
     */
    public List setSelectedContentIds(ContentId[] contentIds) {
        // Ids are handled in order, and failed ids still have a placeholder selected. A null array
        // gives an empty list.
        ArrayList<ContentId> unsuccessfullySelected = new ArrayList<ContentId>();
        for (int i = 0; contentIds != null && i < contentIds.length; i++) {
            boolean selectSuccessful = setSelectedContentId(contentIds[i]);
            if (!selectSuccessful) {
                unsuccessfullySelected.add(contentIds[i]);
            }
        }
        
        return unsuccessfullySelected;
    }

    /**
     * Selects all entries corresponding to the elements in the array, and
     * expands their parents if necessary. The entries are selected according
     * to the pairs of arrays contained in the parameter, see also
     * getSelectedContentIdsAndParents()
     * 
     * returns a List consisting of all ids that were unsuccessfully selected
     */
    public List setSelectedContentIds(ContentId[][] ids) {
        // Each inner array needs at least two elements. A null second element falls back to the
        // ancestor search.
        ArrayList<ContentId> unsuccessfullySelected = new ArrayList<ContentId>();
        for (int i = 0; ids != null && i < ids.length; i++) {
            boolean selectSuccessful = setSelectedContentId(ids[i][0], ids[i][1]);
            if (!selectSuccessful) {
                unsuccessfullySelected.add(ids[i][0]);
            }
        }
        
        return unsuccessfullySelected;
    }


    /**
     * Unselects the current selection and makes sure the selection is cleaned
     * of elements that were unsuccessfully selected previously, which is good
     * to do e.g. in the beginning of an HTTP request. This method in cojunction
     * with setSelectedContentIds() and setSelectedContentId() makes 
     * decoding of form data from previous pages easy
     */
    public void unselectAll() {
        // Clears the pending selections along with the tree selection, so ids left over from
        // earlier form data do not stay selected.
        super.unselectAll();
        
        Iterator entries = unsuccessfullySelectedEntries.values().iterator();
        while (entries.hasNext()) {
            unselectInternal((TreeEntry) entries.next());
        }
        
        unsuccessfullySelectedEntries.clear();
        unsuccessfullySelectedEntriesByEntryId.clear();
    }

    protected void unselectInternal(TreeEntry entry)
    {
        // Keeps the pending maps in step whenever any entry is unselected: its content id and its
        // entry id are both dropped.
        super.unselectInternal(entry);
        
        if (entry instanceof ContentTreeEntry) {
            ContentId id = ((ContentTreeEntry)entry).getId();
            unsuccessfullySelectedEntries.remove(id);
        }
        
        unsuccessfullySelectedEntriesByEntryId.remove(entry.getEntryId());
    }

    /**
     * Returns an iterator of ContentIds that were unsuccessfully selected
     */
    public Iterator getUnsuccessfullySelectedContentIds() {
        return unsuccessfullySelectedEntries.keySet().iterator();
    }
    
    /**
     * Returns a ContentTreeEntry for the given id, if the corresponding entry
     * could not be selected when setSelectedContentId() was called.
     */
    public ContentTreeEntry getUnsuccessfullySelectedEntry(ContentId id) {
        // Null when the id has no pending placeholder.
        return (ContentTreeEntry) unsuccessfullySelectedEntries.get(id);
    }
    
    /**
     * Clears all entries from the list of ujnsuccessfully selected entries.
     */
    public void clearUnsuccessfullySelected() {
        unsuccessfullySelectedEntriesByEntryId.clear();
        unsuccessfullySelectedEntries.clear();
    }

    /**
     * Removes the given id (if present) from the list of entries that were
     * unsuccessfully selected. Returns true if the id was in the list
     */
    public boolean removeUnsuccessfullySelected(ContentId id) {
        // Both maps are updated together to keep them mirrored.
        TreeEntry entry = unsuccessfullySelectedEntries.remove(id);
        if (entry != null) {
            unsuccessfullySelectedEntriesByEntryId.remove(entry.getEntryId());
        }
        
        return entry != null;
    }
    
    public void addContentIdFilter(ContentIdFilter filter) {
        contentModel.addContentIdFilter(filter);
    }
    
    public void addContentFilter(ContentFilter filter) {
        contentModel.addContentFilter(filter);
    }
    

    protected void addToList(ContentId id, List list) {
        contentModel.addToList(id, list);
    }

    protected ContentInfo getContentInfo(ContentId id) {
        return contentModel.getContentInfo(id);
    }

    /**
     * Gets a "treeEntry" from one single contentInfo which doesn't have any
     * parent or child entities.
     * Will create a empty ContentInfo (with only id and name: contentId as
     * string), if need be.
     */
    protected TreeEntry getSingleTreeEntry(ContentId contentId) {
        if (contentId != null) {
            // get content info for contentId
            ContentInfo contentInfo = getContentInfo(contentId);
            // Described content keeps whatever selectable property its ContentInfo carries.
            if (contentInfo != null) {
                // build treeEntry to add to list
                TreeEntry treeEntry = new ContentTreeEntry(
                        contentInfo, contentInfo.getName(),
                        getNextId(), null, null);
                return treeEntry;
            } else {
                // create empty contentInfo
                contentInfo = new ContentInfo(contentId);
                contentInfo.setName(contentId.getContentIdString());
                contentInfo.setProperty("iconPath", "/icons/content.png");
                // build treeEntry to add to list
                ContentTreeEntry treeEntry = new ContentTreeEntry(
                        contentInfo, contentInfo.getName(),
                        getNextId(), null, null);
                treeEntry.setSelectable(true);
                return treeEntry;
            }
        }

        return null;
    }

    public void fillContentInfo(ContentInfo contentInfo, ContentId contentId) {
        try {
            // Errors are logged, not thrown, so callers such as refreshContent carry on with
            // whatever was filled.
            contentModel.fillContentInfo(contentInfo, contentId);
        } catch(CMException e) {
            logger.logp(Level.WARNING, CLASS, "fillContentInfo",
                    "Error while fetching content info", e);
        }
    }
        
    public void addContentInfoBuilder(ContentInfoBuilder contentInfoBuilder) {
        contentModel.addContentInfoBuilder(contentInfoBuilder);    
    }
    
    /**
     * Uses full equals, so unlike unselectContentId the version must match as well. contentId must
     * not be null.
     */
    public void removeSelectedContentId(ContentId contentId) {
        Iterator iter = getSelectedEntries();
        while (iter.hasNext()) {
            ContentTreeEntry entry = (ContentTreeEntry) iter.next();
            if (entry != null) {
                ContentInfo contentInfo = entry.getContentInfo();
                if (contentInfo != null && contentInfo.getId() != null) {
                    if (contentId.equals(contentInfo.getId())) {
                        unselect(entry);
                    }
                }
            }
        }
    }

}
