/*
 * Couples a folder-only file tree to a directory listing in the two frames of OExplorerBase.
 * Callers must call initValues before init, because initSelf uses the tree model, file model and
 * root directory it stores. Clicking a folder (tree event type 2) selects that entry and points
 * the list model at its path. It then resubmits the list frame so the new contents appear.
 * setSelectedDirectory and setSelectedFile drive the same models directly and need the frames that
 * initSelf creates.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.model.impl.ListDirectoryModel;
import com.dorvavia.gui.orchid.model.impl.FileModel;
import com.dorvavia.gui.orchid.model.impl.FileTreeEntry;
import com.dorvavia.gui.orchid.model.impl.FileTreeModel;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OTree;

public class OFileExplorer extends OExplorerBase
{
	private FileModel fileModel;
	private FileTreeModel fileTreeModel;
	private ListDirectoryModel directoryModel;
	private String rootDirectory;

	private String selectedDirectory;

	public OFileExplorer() {
		super();
	}

	/**
	 * The frames are built first, since the tree and list models are attached to widgets that
	 * initFrames creates. The list starts at the root directory.
	 */
	public void initSelf(OrchidContext oc)
		throws OrchidException
	{
		initFrames (oc);

		// setup tree model
		fileTreeModel.setShowFiles(false);
		fileTreeModel.init(oc);
		fileTreeModel.initTree(oc);
		treeFrame.getNavigationTree().setModel(fileTreeModel);

		treeFrame.getNavigationTree().addTreeListener(new SelectDirectoryListener());

		// setup list model
		directoryModel = new ListDirectoryModel();
		directoryModel.setDirectory(rootDirectory);
		directoryModel.setFileModel(fileModel);
		directoryModel.init(oc);
		listFrame.getList().setModel(directoryModel);
	}

	public void initValues(FileTreeModel fileTreeModel, FileModel fileModel, String rootDirectory)
	{
		this.fileTreeModel=fileTreeModel;
		this.fileModel=fileModel;
		this.rootDirectory=rootDirectory;
	}

	public FileTreeModel getFileTreeModel()
	{
		return fileTreeModel;
	}

	public FileModel getFileModel()
	{
		return fileModel;
	}

	public String getRootDirectory()
	{
		return rootDirectory;
	}

	/**
	 * Updates the tree selection and the listed directory together, without queuing the list frame
	 * refresh that a tree click triggers.
	 */
	public void setSelectedDirectory(String selectedDirectory)
	{
		this.selectedDirectory=selectedDirectory;

		((FileTreeModel)treeFrame.getNavigationTree().getModel()).setSelectedFile(selectedDirectory);
		((ListDirectoryModel)listFrame.getList().getModel()).setDirectory(selectedDirectory);
	}

	public String getSelectedDirectory()
	{
		return selectedDirectory;
	}

	public void setSelectedFile(String selectedFile)
	{
		((ListDirectoryModel)listFrame.getList().getModel()).setSelectedFileName(selectedFile);
	}

	/**
	 * Read from the list model, so it reflects the list's own selection rather than a field here.
	 */
	public String getSelectedFile()
	{
		return ((ListDirectoryModel)listFrame.getList().getModel()).getSelectedFileName();
	}

	private class SelectDirectoryListener
		implements WidgetEventListener
	{
		public void processEvent(OrchidContext oc, OrchidEvent oe)
			throws OrchidException
		{
			// Other tree event types pass through without changing the list.
			TreeEvent treeEvent = (TreeEvent)oe;
			// event type 2: a folder in the tree was clicked
			if(treeEvent.getType()==2) {
				String entryId = treeEvent.getEntryId();
				OTree tree = (OTree) treeEvent.getWidget();
				FileTreeModel treeModel = (FileTreeModel) tree.getModel(oc);
				FileTreeEntry selectedEntry = (FileTreeEntry) treeModel.getEntry(entryId);
				treeModel.select(selectedEntry);
				ListDirectoryModel listModel = (ListDirectoryModel) listFrame.getList().getModel(oc);
				// The path from the tree model is stored and becomes the list directory before
				// updateListFrame queues the resubmit, so the list renders the new folder.
				selectedDirectory = treeModel.getPath(selectedEntry);
				listModel.setDirectory(selectedDirectory);
				updateListFrame();
			}
		}
	}
}
