package com.dorvavia.gui.orchid.model.impl;

import com.dorvavia.gui.orchid.util.FileFilter;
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
 * This is the tree model for the filetree.
 */
public class FileTreeModel extends TreeModel
{
    /** logger */
    private static String CLASS = FileTreeModel.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * If set, files are shown in the tree. Otherwise, only directories are shown.
     * The default is to display files.
     */
    private boolean showFiles = true;

    /**
     * The root directory for the tree.
     */
    private String rootDirectory = "/";

    /**
     * The file model tree model is used on.
     */
    private FileModel fileModel;

    /**
     * Has the tree already been initialized?
     */
    private boolean initialized = false;

    /**
     * This map contains all paths (full relative paths to root) and the
     * corresponding tree entry of the files that could not be selected even
     * though they were requested for selection.
     * This may happen because of a number of reasons, for example security
     * restricitions or because the tree is multi-selectable but the file
     * can not be found in the actual tree (no exception will be thrown!).
     * 
     */
    private Map unsuccessfulEntries = new HashMap();

    /**
     * Holds the same entries as unsuccessfulEntries, keyed by entry id so getEntry can find them.
     * Every put, remove and clear must touch both maps.
     */
    private Map unsuccessfulEntriesByEntryId = new HashMap();

    /**
     * Filter used only for selectable property of entries.
     */
    private FileFilter selectFilter;

    // ========== Methods ==========

    // initialisation

    /**
     * Init.
     * 
     * @param oc the OrchidContext
     */
    public void init(OrchidContext oc)
    {
    }

    /**
     * Change whether files shall be shown in the tree or not. The default is to
     * show files.
     * 
     * @param showFiles
     *            if true, show files. Otherwise, only show directories.
     */
    public void setShowFiles(boolean showFiles)
    {
        this.showFiles = showFiles;
    }

    /**
     * Returns whether files shall be shown in the tree.
     * 
     * @return <code>true</code> if files shall be shown
     */
    public boolean getShowFiles()
    {
        return showFiles;
    }

    /**
     * Clear all registered objects.
     */
    public void clearAll()
    {
        // Resets the superclass state first, then both unsuccessful-selection maps, then builds a
        // fresh root with a new id as initTree does. The initialized flag is left unchanged.
        super.clearAll();

        unsuccessfulEntries.clear();
        unsuccessfulEntriesByEntryId.clear();

        // The root's label gets a " (Root)" suffix. Its parent is null, which ends the recursion
        // in getPath.
        FileTreeEntry rootEntry = new FileTreeEntry(rootDirectory + " (Root)", rootDirectory,
                null, true, getNextId(), null);
        rootEntry.setSelectable(true);
        setRootEntry(rootEntry);

        expandEntry(rootEntry);
    }

    // access

    /**
     * @param selectFilter
     *            The selectFilter to set.
     */
    public void setSelectFileFilter(FileFilter selectFilter)
    {
        this.selectFilter = selectFilter;
    }

    /**
     * Set the file model this tree model is on top of.
     */
    public void setFileModel(FileModel fileModel)
    {
        this.fileModel = fileModel;
    }

    /**
     * Get the file model this tree model is on top of.
     */
    public FileModel getFileModel()
    {
        return fileModel;
    }

    /**
     * Add a file filter used to filter which files are shown. The filter is
     * passed on to the FileModel.
     * 
     * @param filter
     *            the filter to add
     */
    public void addFileFilter(FileFilter filter)
    {
        fileModel.addFileFilter(filter);
    }

    /**
     * Change the root directory used for this tree.
     * If the model has already been initialized, all previous data is cleaned
     * up, and the tree is reinitialized with the new root directory.
     * 
     * @param dir
     *            the name of the new root directory
     */
    public void setRootDirectory(String dir)
    {
        rootDirectory = dir;
        // Before initTree has run, only the field changes, and initTree later builds the root from
        // it.
        if (initialized) {
            clearAll();
        }
    }

    /**
     * Returns the current root directory.
     * 
     * @return the root directory
     */
    public String getRootDirectory()
    {
        return rootDirectory;
    }

    // operation

    /**
     * Set the initial (root) entry for the tree. This must be called before
     * the tree can be used.
     * 
     * @param oc
     *            the OrchidContext
     */
    public void initTree(OrchidContext oc)
    {
        FileTreeEntry rootEntry = new FileTreeEntry(rootDirectory + " (Root)", rootDirectory,
                null, true, getNextId(), null);
        rootEntry.setSelectable(true);

        setRootEntry(rootEntry);

        expandEntry(rootEntry);

        // Set last, so setRootDirectory rebuilds the tree only once a root exists.
        initialized = true;
    }

    /**
     * Lazy-get children of a specified expanded tree entry.
     */
    public List getChildren(TreeEntry entry)
    {
        // Only directory FileTreeEntries have children; anything else gets a new empty list.
        if (entry instanceof FileTreeEntry) {
            FileTreeEntry fileEntry = (FileTreeEntry) entry;

            if (fileEntry.isDirectory()) {
                // Every call builds new entries and takes a new id from getNextId for each child,
                // also when called from refreshEntry.
                ArrayList children = new ArrayList();
                String path = getPath(fileEntry);

                // While the file model is not ready, the directory shows as empty instead of
                // failing.
                if (!getFileModel().isReady()) {
                    return new ArrayList();
                }

                // On any exception a warning is logged and the children gathered so far are
                // returned, so the list may be partial.
                try {
                    List subDirectories = getFileModel().getSubDirectories(path);

                    for (int i = 0; i < subDirectories.size(); i++) {
                        String dirName = (String) subDirectories.get(i);

                        // Directories come first, in the file model's order, then files.
                        // refreshEntry compares children by this position.
                        FileTreeEntry child = new FileTreeEntry(dirName + "/",
                                                                dirName, fileEntry, true, getNextId(),
                                                                null);
                        // Without a select filter every child is selectable. The filter only
                        // affects selectability, never whether the child is listed.
                        if (selectFilter == null || selectFilter.accept(dirName, path, true)) {
                            child.setSelectable(true);
                        }
                        children.add(child);
                    }

                    // With showFiles off, only subdirectories are listed.
                    if (showFiles) {
                        List files = getFileModel().getFiles(path);

                        for (int i = 0; i < files.size(); i++) {
                            String fileName = (String) files.get(i);

                            FileTreeEntry child = new FileTreeEntry(fileName, fileName, fileEntry,
                                    false, getNextId(), null);
                            if (selectFilter == null
                                    || selectFilter.accept(fileName, path, false)) {
                                child.setSelectable(true);
                            }                            
                            children.add(child);
                        }
                    }
                } catch (Exception e) {
                    logger.logp(Level.WARNING, CLASS, "getChildren",
                            "Could not get children for directory " + path, e);
                }

                return children;
            }
        }

        return new ArrayList();
    }

    /**
     * Check if a tree entry needs to get refreshed, e.g. if the number
     * of child entries have changed.
     *
     * @param entry
     *            the tree entry to check
     * @return
     *            <code>true</code> if entry needs to be rendered again
     */
    public boolean refreshEntry(TreeEntry entry)
    {
        if (!(entry instanceof FileTreeEntry)) {
            return false;
        } else {
            FileTreeEntry fEntry = (FileTreeEntry) entry;
            if (fEntry.isDirectory()) {
                // Reloads the children from the file model to compare them with what the entry
                // holds now.
                List files = getChildren(entry);
                TreeEntry[] childEntries = fEntry.getChildEntries();

                if ((files != null && childEntries == null)
                        || (files == null && childEntries != null)) {
                    return true;
                } else if (files.size() != childEntries.length) {
                    return true;
                } else {
                    // With the same count, children are compared pairwise by position with
                    // FileTreeEntry.equals, so a reordering also counts as a change.
                    for (int i = 0; childEntries != null && i < childEntries.length; i++) {
                        FileTreeEntry fteNew = (FileTreeEntry) files.get(i);
                        FileTreeEntry fteOld = (FileTreeEntry) childEntries[i];
                        if (!fteOld.equals(fteNew)) {
                            return true;
                        }
                    }
                }
            } else {
                // Files never need refreshing.
                return false;
            }
        }
        return false;
    }
    

    /**
     * Check if a lazy-loaded tree entry is expandable.
     * 
     * @param treeEntry
     *            the treeEntry to check
     * @return
     *            <code>true</code> if treeEntry is expandable
     */
    public boolean checkExpandable(TreeEntry treeEntry)
    {
        // Expects a FileTreeEntry; any other TreeEntry type makes this cast throw
        // ClassCastException.
        FileTreeEntry fileEntry = (FileTreeEntry) treeEntry;

        if (!fileEntry.isDirectory()) {
            return false;
        }

        String path = getPath(fileEntry);

        try {
            List children = getFileModel().getSubDirectories(path);

            // Files are checked only when there are no subdirectories, and they count even when
            // showFiles is false.
            if (children.size() == 0) {
                children = getFileModel().getFiles(path);
            }

            return children.size() > 0;
        } catch (Exception e) {
            // Errors are logged and the directory is treated as not expandable.
            logger.logp(Level.WARNING, CLASS, "checkExpandable",
                    "Could not check expandable for directory " + path, e);

            return false;
        }
    }

    /**
     * Get an entry by its id, also looking among the entries that could not
     * be selected in the tree.
     */
    public TreeEntry getEntry(String entryId)
    {
        TreeEntry entry = super.getEntry(entryId);
        if (entry == null) {
            // then this could be caused by a TreeEntry which was in fact
            // never added to the tree to begin with (because of security
            // restrictions) and therefore the file being unsuccessfully selected
            // (still in the selected files map but without an entry object)

            entry = (TreeEntry) unsuccessfulEntriesByEntryId.get(entryId);
        }

        return entry;
    }

    /**
     * Get the full path from the root down to a specific entry in the tree.
     * 
     * @param entry
     *            the entry in the tree
     * @return
     *            the full path from root to entry
     */
    public String getFullPath(FileTreeEntry entry)
    {
        // A null entry gives an empty path.
        if (entry == null) {
            return "";
        }

        // For a file, getPath returns its directory's path, so the name is appended here with one
        // separating slash, e.g. "/docs" and "a.txt" give "/docs/a.txt".
        String path = getPath(entry);
        if (entry.isDirectory()) {
            return path;
        } else {
            String fileName = entry.getFileName();
            if (!path.endsWith("/") && !fileName.startsWith("/")) {
                path += "/";
            }
            path += fileName;
            return path;
        }
    }
    
    /**
     * Get the path from the root down to a specific entry in the tree.
     * 
     * @param entry
     *            the entry in the tree
     * @return
     *            the path from root to entry
     */
    public String getPath(FileTreeEntry entry)
    {
        // A null entry (the root's parent) yields "", which ends the recursion.
        if (entry == null) {
            return "";
        }
        
        // A file's path is its directory's path; the file name is not part of it.
        if (!entry.isDirectory()) {
            return getPath((FileTreeEntry) entry.getParent());
        } else {
            String parentPath = getPath((FileTreeEntry) entry.getParent());
            String path = entry.getFileName();
            // Joins parent path and name with exactly one slash: "/" + "docs" gives "/docs",
            // "/docs/" + "/img" gives "/docs/img", "/docs" + "img" gives "/docs/img".
            if (parentPath.endsWith("/")) {
                if (path != null && path.startsWith("/")) {
                    return parentPath + path.substring(1);
                } else {
                    return parentPath + path;
                }
            } else {
                if (path != null && path.startsWith("/")) {
                    return parentPath + path;
                } else {
                    return parentPath + "/" + entry.getFileName();
                }
            }
        }        
    }

    /**
     * Select a file in the tree and expand all directories above to make it
     * appear in the tree.
     * 
     * @param path
     *            the full path to the file.
     */
    public void setSelectedFile(String path)
    {
        String target = fileModel.getCurrentName(path);

        // find parent directories that may not have been expanded yet
        List parentDirs = fileModel.getParentDirectoryNames(path);

        FileTreeEntry currentEntry = (FileTreeEntry) getRootEntry();

        boolean foundChild = false;
        // Index 0 of parentDirs stands for the root entry, so the walk starts at 1. Each level is
        // expanded on demand before its children are searched.
        for (int i = 1; i < parentDirs.size(); i++) {
            // expand current entry
            if (!currentEntry.isExpanded()) {
                expandEntry(currentEntry);
            }

            TreeEntry[] children = currentEntry.getChildEntries();
            String dirName = (String) parentDirs.get(i);
            // Matches getFileName against the directory name; the first match wins.
            for (int j = 0; j < children.length; j++) {
                FileTreeEntry child = (FileTreeEntry) children[j];
                if (child.getFileName().equals(dirName)) {
                    currentEntry = child;
                    foundChild = true;
                    break;
                }
            }
            if (!foundChild) {
                // directory can not be found (i.e. the file does not
                // appear in the tree)

                logger.log(Level.FINE, "Could not select target ", new Object[]{target});

                // the path is not known by the tree, so select a standalone
                // entry for it and remember it as unsuccessfully selected
                TreeEntry unsuccessfulEntry = getSingleTreeEntry(path);
                select(unsuccessfulEntry);
                // getSingleTreeEntry in this class never returns null; the check covers overrides
                // of that protected method.
                if (unsuccessfulEntry != null) {
                    // Recorded both by path and by entry id, so getEntry and the path-based
                    // methods can find it.
                    unsuccessfulEntries.put(path, unsuccessfulEntry);
                    unsuccessfulEntriesByEntryId.put(unsuccessfulEntry.getEntryId(), unsuccessfulEntry);
                }

                return;
            }
            // Reset per level so each directory must be found on its own.
            foundChild = false;
        }

        // Succeeds only when the deepest entry reached has the name getCurrentName gave. With
        // fewer than two parentDirs, that entry is the root.
        if (currentEntry.getFileName().equals(target)) {
            select(currentEntry);
        } else {
            logger.log(Level.FINE, "Could not select file ", new Object[]{target});

            // the path is not known by the tree, so select a standalone
            // entry for it and remember it as unsuccessfully selected
            TreeEntry unsuccessfulEntry = getSingleTreeEntry(path);
            select(unsuccessfulEntry);
            if (unsuccessfulEntry != null) {
                unsuccessfulEntries.put(path, unsuccessfulEntry);
                unsuccessfulEntriesByEntryId.put(unsuccessfulEntry.getEntryId(), unsuccessfulEntry);
            }
        }
    }

    /**
     * Remove the currently selected files and also all files that could not
     * be selected in the tree.
     */
    public void unselectAll()
    {
        // The superclass handles entries in the tree; the standalone entries are unselected one by
        // one below.
        super.unselectAll();

        // we need to remove the files that could not be selected, we don't want
        // superfluous information in the tree when rerendering it when clicking
        // on a node for example
        Iterator entries = unsuccessfulEntries.values().iterator();
        while (entries.hasNext()) {
            unselectInternal((TreeEntry) entries.next());
        }

        // Cleared only after the loop, since the iterator reads unsuccessfulEntries.
        unsuccessfulEntries.clear();
        unsuccessfulEntriesByEntryId.clear();
    }

    /**
     * Get an iterator over all selected files that could not be selected by the
     * tree. These are mapped by their full relative path to root.
     *
     *  @return
     *      Iterator over all keys to unsuccessful / pending file selections
     */
    public Iterator getUnsuccessfullySelectedPaths()
    {
        // This is a live view of a HashMap: its order is unspecified, and changing the
        // unsuccessful selections while iterating may throw ConcurrentModificationException.
        return unsuccessfulEntries.keySet().iterator();
    }

    /**
     * Get the temporary entry corresponding to the selected path in this tree
     * 
     * @param path
     *             selected path
     * @return
     *             temporary entry corresponding to the selected path
     */
    public FileTreeEntry getUnsuccessfullySelectedEntry(String path)
    {
        return (FileTreeEntry) unsuccessfulEntries.get(path);
    }

    /**
     * Removes all selected files in this tree that could not be selected by 
     * the tree.
     */
    public void clearUnsuccessfullySelected()
    {
        unsuccessfulEntries.clear();
        unsuccessfulEntriesByEntryId.clear();
    }

    /**
     * Remove the file that could not be selected by the tree.
     *
     * @param path
     *             full relative path to the file that was selected but can not be
     *             constructed through expanding tree entries
     * @return
     *             <code>true</code> if the path was removed<br>
     *             <code>false</code> if there was nothing registered on the path
     */
    public boolean removeUnsuccessfullySelected(String path)
    {
        // Only forgets the entry; it does not unselect it.
        TreeEntry removed = (TreeEntry) unsuccessfulEntries.remove(path);
        if (removed == null) {
            return false;
        }
        unsuccessfulEntriesByEntryId.remove(removed.getEntryId());
        return true;
    }

    /**
     * Builds a parentless, always selectable entry for a path the tree could not reach. A trailing
     * "/" marks it as a directory.
     */
    protected TreeEntry getSingleTreeEntry(String path)
    {
        boolean isDirectory = path.endsWith("/");
        FileTreeEntry treeEntry = new FileTreeEntry(path, path, null, isDirectory, getNextId(),
                                                    null);
        treeEntry.setSelectable(true);
        return treeEntry;
    }

    /**
     * Select multiple files in the tree and expand all directories above to 
     * make them appear in the tree.
     * 
     * @param paths
     *            the full paths to the files.
     */
    public void setSelectedFiles(String[] paths)
    {
        // A null array selects nothing. Each path is handled on its own, so an unreachable path
        // does not stop the rest.
        for (int i = 0; paths != null && i < paths.length; i++) {
            setSelectedFile(paths[i]);
        }
    }
}
