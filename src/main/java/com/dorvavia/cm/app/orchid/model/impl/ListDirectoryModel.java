/*
 * Lists the file names that a FileModel returns for one directory as selectable entries, and maps
 * selections between loaded entries and file names. Setting the directory or calling init raises
 * needRefresh. updateEntries needs both fileModel and directory; it loads the names and lowers the
 * flag. The selection methods work only on entries already loaded and match them by entry name.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.gui.orchid.model.impl.FileModel;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.model.ListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListDirectoryModel extends ListModel {
    private static String CLASS =
        ListDirectoryModel.class.getName();

    private static Logger logger = 
	Logger.getLogger(CLASS);

    private FileModel fileModel;

    private String directory;

    /**
     * Starts false and is raised only by setDirectory or init, so nothing is loaded before one of
     * them is called.
     */
    private boolean needRefresh;

    public void setFileModel(FileModel fileModel) {
	this.fileModel = fileModel;
    }

    public void setDirectory(String directory) {
	this.directory = directory;
           
	// reload the list so that it shows the new directory
	needRefresh = true;
    }
    
    protected void updateEntries() {
   
	// Without a file model or a directory nothing loads, and needRefresh keeps its value, so a
	// raised flag stays true.
	if(fileModel == null || directory == null) {
	    return;
	}
	try {
	    List files = fileModel.getFiles(directory);
	
	    for(int i = 0; i < files.size(); i++) {
		String fileName = (String) files.get(i);
		
		FileListEntry entry = new FileListEntry(fileName, directory, fileName, false);
		entry.setSelectable(true);
		addEntry(entry);
	    }
	} catch (ErrorMessageException eme) {
	    logger.logp(
			Level.WARNING,
			CLASS,
			"updateEntries",
			"Can not update entries",
			eme
			);
	}
	// Cleared even when getFiles failed, so a failed load is not repeated until setDirectory or
	// init raises the flag again.
	needRefresh = false;
    }
 
    protected boolean needRefresh() {
	return needRefresh;
    }

    public void init(OrchidContext oc) {
	if(fileModel != null) {
	    fileModel.init(oc);
	}
	needRefresh = true;
    }

    /**
     * Clears the current selection first, then selects by this single name.
     */
    public void setSelectedFileName(String fileName) {
	setSelectedFileNames(
			     new String[] { fileName }, 
			     true);
    }

    public String getSelectedFileName() {
	FileListEntry entry = (FileListEntry) getSelectedEntry();
	if(entry != null) {
	    return entry.getName();
	} else {
	    return null;
	}
    }

    public void setSelectedFileNames(String[] selectedFileNames, 
				     boolean clearSelections) 
    {
	if(clearSelections) {
	    unselectAll();
	}

	// Multi-select selects every loaded entry whose name is in the array: for names {"a","b"} and
	// entries a, b and c, entries a and b get selected. Single-select uses only the first name and
	// stops at the first unselected entry with that name. An empty array selects nothing in either
	// mode, and the array must not be null.
	if(isMultiSelectable()) {
	    // Used as a set of names for quick lookups; duplicate names collapse into one key.
	    HashMap ids = new HashMap();

	    for(int i = 0; i < selectedFileNames.length; i++) {
		ids.put(selectedFileNames[i], selectedFileNames[i]);
	    }
	
	    List entries = getList();
	    for(int i = 0; i < entries.size(); i++) {
		FileListEntry entry = (FileListEntry) entries.get(i);

		// Entries that are already selected are skipped, so select is never called twice on the
		// same entry.
		if(ids.containsKey(entry.getName()) && !entry.isSelected()) {
		    select(entry);
		}
	    }
	} else {
	    if(selectedFileNames.length > 0) {
		String name = selectedFileNames[0];
		List entries = getList();
		for(int i = 0; i < entries.size(); i++) {
		    FileListEntry entry = (FileListEntry) entries.get(i);

		    if(entry.getName().equals(name) && 
		       !entry.isSelected()) 
		    {
			select(entry);
			break;
		    }
		}
	    }
	}
    }

    /**
     * Copies the names into a new list, so later selection changes do not alter the returned
     * iterator; null entries are skipped.
     */
    public Iterator getSelectedFileNames() {
	ArrayList ids = new ArrayList();

	Iterator entries = getSelectedEntries();
	while(entries.hasNext()) {
	    FileListEntry entry = (FileListEntry) entries.next();
	    if(entry != null) {
		ids.add(entry.getName());
	    }
	}
	return ids.iterator();
    }
}
