/*
 * Lets a user browse directories from a FileModel and pick one or more files in the current
 * directory. initSelf builds the children: a directory-only tree over a FileTreeModel, and, as an
 * alternative view, a plain directory list with an enter button. Listeners on the tree and on the
 * button both move the shared currentDirectory field. preRender then calls updateLists, which
 * rebuilds both select lists for whatever currentDirectory holds at that point, and localRender
 * writes either the tree or the list view, followed by the file list. setFileModel must run before
 * initSelf, because the tree model receives fileModel there and updateLists reads it on every
 * render.
 */
package com.dorvavia.gui.orchid.widget;

import com.dorvavia.gui.orchid.model.impl.FileModel;
import com.dorvavia.gui.orchid.model.impl.FileTreeEntry;
import com.dorvavia.gui.orchid.model.impl.FileTreeModel;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTree;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.List;

/**
 * A lightweight replacement for a file selection dialog.
 */
@PublicApi
public class OFileSelect
    extends OWidgetBase
{
    /**
     * Holds directories only, because its model is built with setShowFiles(false); localRender
     * shows it only while useTree is true.
     */
    protected OTree directoryTree;
    /**
     * Used for navigation without the tree: it lists the subdirectories of currentDirectory, plus
     * a "[..]" entry whenever currentDirectory is not the root, and enterDirectory acts on its
     * selected value.
     */
    protected OSelect directoryList;
    protected OSelect fileList;
    protected OSubmitButton enterDirectory;
    protected FileModel fileModel;
    protected String rootDirectory = "/";
    /**
     * Takes the initial value of rootDirectory, "/", when the object is built; later
     * setRootDirectory calls do not change it.
     */
    protected String currentDirectory = rootDirectory;
    /**
     * A message key rather than display text; updateLists resolves it through LocaleUtil against
     * the request's message bundle.
     */
    protected String noneLabel = "cm.label.None";
    /**
     * Value of the optional "none" file option; getSelectedFileName maps a selection equal to it
     * to null.
     */
    protected String noneValue = "";
    protected boolean useTree = true;
    protected boolean showDirectories = true;
    protected boolean hasNoneOption = false;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        directoryList = new OSelect();
        addAndInitChild(oc, directoryList);
        directoryList.setSize(10);

        // The root directory and the file model must be set before initTree builds the entries,
        // and selecting the root entry starts the tree with the root selected.
        FileTreeModel fileTreeModel = new FileTreeModel();
        fileTreeModel.setRootDirectory(rootDirectory);
        fileTreeModel.init(oc);
        fileTreeModel.setShowFiles(false);
        fileTreeModel.setFileModel(fileModel);
        fileTreeModel.initTree(oc);
        fileTreeModel.select(fileTreeModel.getRootEntry());

        directoryTree = new OTree();
        directoryTree.setModel(fileTreeModel);
        directoryTree.addTreeListener(new WidgetEventListener()
        {
            @Override
            public void processEvent(OrchidContext orchidContext,
                OrchidEvent event)
            {
                TreeEvent e = (TreeEvent) event;
                // Only tree events whose type is 2 are handled; any other event leaves the
                // directory and the selection unchanged.
                if (e.getType() == 2)
                {
                    FileTreeModel fileModel = (FileTreeModel) directoryTree.getModel();
                    FileTreeEntry entry = (FileTreeEntry) fileModel.getEntry(e.getEntryId());

                    // An entry that is not a directory is still selected in the model, but
                    // currentDirectory keeps its value.
                    if (entry.isDirectory())
                    {
                        currentDirectory = fileModel.getPath(entry);
                    }
                    fileModel.select(entry);
                }
            }
        });
        addAndInitChild(oc, directoryTree);

        fileList = new OSelect();
        addAndInitChild(oc, fileList);
        fileList.setSize(10);

        enterDirectory = new OSubmitButton();

        enterDirectory.setLabel(LocaleUtil.format("cm.widget.FileSelect.EnterDirectory", oc.getMessageBundle()));

        enterDirectory.addSubmitListener(
            new WidgetEventListener()
            {
                @Override
                public void processEvent(OrchidContext  orchidContext, OrchidEvent event)
                {
                    // Acts only when the event's source widget is the enter button.
                    if (event.getWidget() == enterDirectory)
                    {
                        String directory = directoryList.getSelectedValue();
                        // A null or empty selection, meaning no directory was picked, leaves
                        // currentDirectory unchanged.
                        if (directory != null && directory.length() > 0)
                        {
                            // "[..]" is the parent entry added by updateLists and moves one level
                            // up through getParentDirectoryName. Any other value is a bare
                            // subdirectory name, which buildPath joins onto currentDirectory.
                            if (directory.equals("[..]"))
                            {
                                currentDirectory = fileModel.getParentDirectoryName(currentDirectory);
                            }
                            else
                            {
                                currentDirectory = fileModel.buildPath(currentDirectory, directory);
                            }
                        }
                    }
                }
            });

        addAndInitChild(oc, enterDirectory);
    }

    /**
     * Both lists are cleared before they are refilled, so options never pile up across renders.
     * Because preRender calls this method, a directory change made by a listener earlier in the
     * same request already shows in that request's output.
     */
    public void updateLists(OrchidContext oc)
        throws OrchidException
    {
        ((FileTreeModel) directoryTree.getModel()).refreshTree();
        List<?> directories = fileModel.getSubDirectories(currentDirectory);
        directoryList.clearOptions();

        // The parent entry is offered only when currentDirectory is not string-equal to
        // rootDirectory, so the list view offers no step above the root.
        if (! currentDirectory.equals(rootDirectory)) {
            directoryList.addOption("[..]", "[..]");
        }
        for (int i = 0; i < directories.size(); i++)
        {
            String directory = (String) directories.get(i);
            // Matching the none option below, where the label comes first and the value second,
            // the label shows the name with a trailing "/" and the value is the bare name that
            // enterDirectory passes to buildPath.
            directoryList.addOption(directory + "/", directory);
        }

        List<?> files = fileModel.getFiles(currentDirectory);
        fileList.clearOptions();
        // When enabled, the none option is the first file entry, with its label localized from
        // noneLabel.
        if (hasNoneOption)
            fileList.addOption(LocaleUtil.format(noneLabel, oc.getMessageBundle()), noneValue);

        for (int i = 0; i < files.size(); i++)
        {
            String file = (String) files.get(i);
            fileList.addOption(file, file);
        }
    }

    /**
     * Set the model that will represent the filesystem.
     *
     * @param fm the model that will represent the filesystem.
     */
    public void setFileModel(FileModel fm)
    {
        fileModel = fm;
    }

    /**
     * Get the current filesystem model.
     */
    public FileModel getFileModel()
    {
        return fileModel;
    }

    /**
     * Adds a filter to the file model filters.
     *
     * @param filter the file filter.
     */
    public void addFileFilter(FileFilter filter)
    {
        fileModel.addFileFilter(filter);
    }

    /**
     * Get the currently selected file.
     *
     * @return The currently selected file, or null if no file was selected.
     */
    public String getSelectedFileName()
    {
        // If the "none" option is selected, return null
        if (this.noneValue.equals(fileList.getSelectedValue()))
            return null;
        return fileList.getSelectedValue();
    }

    public void setSelectedFileName(String file)
    {
        fileList.setSelectedValue(file);
    }

    /**
     * Unlike getSelectedFileName, this returns every selected value as it is, so a selected none
     * option appears here as noneValue.
     */
    public List getSelectedFileNames()
    {
        return fileList.getSelectedValues();
    }

    public void setSelectedFileNames(List files)
    {
        fileList.setSelectedValues(files);
    }

    /**
     * Set the current directory. The current directory is always relative to
     * the root directory.
     *
     * @param dir The directory which should be current.
     */
    public void setCurrentDirectory(String dir)
    {
        // The tree's selection moves as well, so the tree and the list view agree. directoryTree
        // is created only in initSelf, so this method needs initSelf to have run.
        currentDirectory = dir;
        ((FileTreeModel) (directoryTree.getModel())).setSelectedFile(dir);
    }

    /**
     * Get the current directory relative to the root directory. The current
     * directory which is returned will always be relative to the root directory.
     *
     * @return the current directory. The directory will be relative to the
     * root directory.
     */
    public String getCurrentDirectory()
    {
        return currentDirectory;
    }

    /**
     * Set the root directory. The root directory is the zero point of the file
     * system which the current directory and all other locations is relative to.
     *
     * @param dir the directory which will be set as the root directory.
     */
    public void setRootDirectory(String dir)
    {
        rootDirectory = dir;
        // When the tree already has a model, the new root is passed to it; in every case
        // updateLists compares against the field to decide whether to show "[..]".
        if (directoryTree.getModel() != null)
        {
            ((FileTreeModel) (directoryTree.getModel())).setRootDirectory(dir);
        }
    }

    /**
     * Get the root directory.
     */
    public String getRootDirectory()
    {
        return rootDirectory;
    }

    /**
     * Selects which view localRender writes: the tree, or the current-directory text with the
     * enter button and the directory list.
     */
    public void setUseTree(boolean _useTree)
    {
        useTree = _useTree;
    }

    public boolean getUseTree()
    {
        return (useTree);
    }

    /**
     * When false, localRender leaves out the whole directory section and shows only the file list;
     * updateLists still fills the directory list.
     */
    public void setShowDirectories(final boolean showDirectories)
    {
        this.showDirectories = showDirectories;
    }

    public boolean getShowDirectories()
    {
        return (this.showDirectories);
    }

    public boolean getShowRefresh(final boolean showRefresh)
    {
        return showRefresh;
    }

    public OSelect getDirectoryList()
    {
        return directoryList;
    }

    public OTree getDirectoryTree()
    {
        return directoryTree;
    }

    public OSelect getFileList()
    {
        return fileList;
    }

    public OButton getEnterDirectoryButton()
    {
        return enterDirectory;
    }

    public void setNoneLabel(String label)
    {
        noneLabel = label;
    }

    public String getNoneLabel()
    {
        return noneLabel;
    }

    public void setNoneValue(String value)
    {
        noneValue = value;
    }

    public String getNoneValue()
    {
        return noneValue;
    }

    public void setHasNoneOption(boolean hasNoneOption)
    {
        this.hasNoneOption = hasNoneOption;
    }

    public boolean hasNoneOption()
    {
        return hasNoneOption;
    }

    /**
     * Rebuilding here, before each render, keeps the lists in step with currentDirectory and with
     * any change on disk reported by the model.
     */
    @Override
    public void preRender(OrchidContext oc)
        throws OrchidException
    {
        updateLists(oc);
    }

    /**
     * Render the Widget.
     */
    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();

        device.print("<div class=\"p-file-select\">");

        if (showDirectories) {
            // Render directories.
            device.print("<div class=\"directories\">");
            if (useTree)
            {
                directoryTree.render(oc);
            }
            else
            {
                // currentDirectory is HTML-escaped through CharConv before it goes into the
                // markup, because it comes from the model or from a caller.
                device.println("<div class=\"current\">" + CharConv.CC.toHTML(currentDirectory) + "</div>");
                device.print("<div class=\"enter\">");
                enterDirectory.render(oc);
                device.print("</div>");
                directoryList.render(oc);
            }
            device.print("</div>");
        }

        // Render files.
        device.print("<div class=\"files\">");
        fileList.render(oc);
        device.print("</div>");
        device.print("</div>");
    }

    /**
     * Applies the enabled state to the directory list, the file list and the enter button.
     */
    public void setEnabled(boolean enabled)
    {
        directoryList.setEnabled(enabled);
        fileList.setEnabled(enabled);
        enterDirectory.setEnabled(enabled);
    }

}
