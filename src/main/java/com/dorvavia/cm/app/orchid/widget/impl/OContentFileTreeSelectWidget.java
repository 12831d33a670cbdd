/*
 * Builds a file-tree selection widget over a content's files and shows it inside an iframe. The
 * init methods only store settings, so they take effect only when called before initSelf. initSelf
 * wires a ContentFileModel, with an optional directory-only filter and the caller's filter, into a
 * FileTreeModel, renders it with an OTree and wraps that tree in an OIFrameHolder. After initSelf,
 * treeFrame is the shared handle through which setContent, getModel and the selection getters
 * reach the tree model. Clicks are handled by the inner FileTreeListener, which toggles entries
 * and applies the selection cap.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.model.impl.ContentFileModel;
import com.dorvavia.cm.app.orchid.render.impl.FileTreeSelectRenderer;
import com.dorvavia.cm.client.Content;
import com.dorvavia.gui.orchid.model.impl.FileTreeEntry;
import com.dorvavia.gui.orchid.model.impl.FileTreeModel;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.model.OrchidModel;
import com.dorvavia.orchid.model.TreeModel;
import com.dorvavia.orchid.widget.OIFrame;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

public class OContentFileTreeSelectWidget extends OWidgetBase
{
    /**
     * Null until initSelf runs; every method that reaches the tree model through it needs initSelf
     * to have been called first.
     */
    private OIFrameHolder treeFrame;
    private Content content;
    private int width = 175;
    private int height = 200;
    /**
     * Cap on selections in multiple-select mode; the default -1 disables the cap, as 0 does,
     * because the listener only tests values above 0.
     */
    private int maxSelections = -1;
    /**
     * Paths marked selected once, right after the tree is built in initSelf.
     */
    private String[] selectedPaths;
    private WidgetEventListener additionalFileTreeEventListener;
    private FileFilter fileFilter;
    private boolean allowDirectories = false;
    private boolean allowFiles = true;
    private boolean isMultipleSelect = false;

    /**
     * Will set the current content. Will clear the tree.
     */
    public void setContent(Content content)
    {
        // Before initSelf only the field is set, for initSelf to read; afterwards the live file
        // model gets the new content and the tree is cleared.
        this.content = content;
        if (treeFrame != null)
        {
            FileTreeModel model = (FileTreeModel) ((OTree)treeFrame.getFrameWidget()).getModel();
            ((ContentFileModel)model.getFileModel()).setContent(content);
            model.clearAll();
            // Set again after clearAll, as in initSelf, so the root entry is neither selectable
            // nor selected.
            model.getRootEntry().setSelectable (false);
            model.getRootEntry().setSelected(false);        
        }
    }
    
    public void initIsMultipleSelect (boolean isMultipleSelect)
    {
        this.isMultipleSelect = isMultipleSelect;
    }
    
    public void initMaxSelections (int maxSelections)
    {
        this.maxSelections = maxSelections;
    }

    public void initWidth(int width)
    {
        this.width = width;
    }
    
    public void initHeight(int height)
    {
        this.height = height;
    }
    
    public void initSelectedPaths(String [] selectedPaths)
    {
        this.selectedPaths = selectedPaths;
    }

    public void initAllowDirectories (boolean allowDirectories)
    {
        this.allowDirectories = allowDirectories;
    }

    public void initAllowFiles (boolean allowFiles)
    {
        this.allowFiles = allowFiles;
    }
    
    public void initAdditionalFileTreeEventListner (WidgetEventListener listener)
    {
        this.additionalFileTreeEventListener = listener;
    }

    public void initFileFilter (FileFilter fileFilter)
    {
        this.fileFilter = fileFilter;
    }

    public void initSelf(OrchidContext oc) throws OrchidException
    {
        FileTreeModel model = new FileTreeModel();
        
        ContentFileModel fm = new ContentFileModel();
        fm.init(oc);
        fm.setContent(content);

        // With files disallowed, the listing filter passes only directories, so plain files are
        // filtered out of the tree.
        if (!allowFiles)
        {
            fm.addFileFilter(new FileFilter()
            {
                public boolean accept(String filename, String path, boolean isDir)
                {
                    return isDir;
                }
            
                public String getAcceptDescription(ResourceBundle bundle, Locale loc)
                {
                    return "Accept directories";
                }
            });
        }
        
        // The caller's filter is added after the directory-only one, so both are registered on the
        // file model when files are disallowed.
        if (fileFilter != null)
        {
            fm.addFileFilter(fileFilter);
        }
        
        model.setFileModel(fm);
        
        model.setMultiSelectable (isMultipleSelect);
        
        // Unlike the listing filters, this filter governs which entries can be selected:
        // directories are not selectable when they are disallowed.
        if (!allowDirectories)
        {
            model.setSelectFileFilter (new FileFilter ()
            {
                public boolean accept(String filename, String path, boolean isDir)
                {
                    return !isDir;
                }
            
                public String getAcceptDescription(ResourceBundle bundle, Locale loc)
                {
                    return "Accept no directories";
                }
        
            });
        }
       

        // Selected paths are applied only after initTree, and the root is cleared after them, so
        // the root ends up unselected.
        model.initTree(oc);
        if (selectedPaths != null)
        {
            model.setSelectedFiles(selectedPaths);
        }
        model.getRootEntry().setSelectable (false);
        model.getRootEntry().setSelected(false);

        OTree tree = new OTree();
        tree.setRenderer(new FileTreeSelectRenderer());
        tree.setModel(model);
        tree.addTreeListener(new FileTreeListener());
        // The caller's listener is added after the built-in one.
        if (additionalFileTreeEventListener != null)
        {
            tree.addTreeListener(additionalFileTreeEventListener);
        }
        treeFrame = new OIFrameHolder();
        treeFrame.initFrameWidget(tree);
        this.addAndInitChild(oc, treeFrame);
        // The iframe is sized and styled only after the holder has been added and initialized,
        // using the values from initWidth and initHeight, which default to 175 by 200.
        OIFrame treeIFrame = treeFrame.getIFrame ();
        treeIFrame.setHeight(height, false);
        treeIFrame.setWidth(width, false);
        treeIFrame.setStylesheetClass("navIFrame");
        treeIFrame.setFrameBorder(false);
    }

    public OrchidModel getModel()
    {
        return ((OTree)treeFrame.getFrameWidget()).getModel();
    }

    /**
     * Reads the model's single selected entry and returns its full path; getSelectedFiles covers
     * multiple selections.
     */
    public String getSelectedFile ()
    {
        FileTreeModel model = (FileTreeModel) ((OTree)treeFrame.getFrameWidget()).getModel();
        FileTreeEntry selectedEntry = (FileTreeEntry) model.getSelectedEntry();
        return model.getFullPath(selectedEntry);
    }
    
    /**
     * Collects the full path of every selected entry in the model's iteration order; with nothing
     * selected the result is an empty array.
     */
    public String [] getSelectedFiles()
    {
        FileTreeModel model = (FileTreeModel) ((OTree)treeFrame.getFrameWidget()).getModel();
        Iterator iter = model.getSelectedEntries ();
        ArrayList files = new ArrayList ();
        while (iter.hasNext())
        {
            FileTreeEntry entry = (FileTreeEntry) iter.next ();
            files.add(model.getFullPath(entry));
        }
        return (String[]) files.toArray(new String[0]);
    }

    public OIFrameHolder getIFrameHolder()
    {
        return treeFrame;
    }
    
    /**
     * Built-in tree listener; only events of type 2 change the selection.
     */
    private class FileTreeListener implements WidgetEventListener
    {
        public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
        {
            TreeEvent treeEvent = (TreeEvent) oe;

            if (treeEvent.getType() == 2)
            {
                String entryId = treeEvent.getEntryId();
                OTree tree = (OTree) treeEvent.getWidget();
                TreeModel treeModel = (TreeModel) tree.getModel(oc);
                FileTreeEntry selectedEntry = (FileTreeEntry) treeModel.getEntry(entryId);
                // The capped toggle is chosen only when an unselected entry is clicked in a
                // multi-select tree that already holds a positive cap's worth of entries. For
                // example, with maxSelections 3 and 3 entries selected, clicking a fourth
                // unselected entry takes this branch. Clicking one of the 3 selected entries, or
                // any click with the cap at -1, takes the plain toggle.
                if (!selectedEntry.isSelected() && isMultipleSelect && maxSelections > 0 && treeModel.getNumberOfSelectedEntries() >= maxSelections)
                {
                    treeModel.toggleSelected(selectedEntry, maxSelections, true);
                }
                else
                {
                    treeModel.toggleSelected(selectedEntry);
                }
            }
        }
    }


}
