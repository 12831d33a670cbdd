/*
 * Extends the file selector with controls to create a directory, delete the current directory and
 * delete the selected file. initSelf builds these child widgets and attaches submit listeners that
 * act on currentDirectory, the directory tree or list and the file list kept by the superclass.
 * The show flags only decide what localRender emits; the listeners stay registered whatever the
 * flags say. setEnabled reaches into the children created by initSelf, so it must not be called
 * before initSelf has run.
 */
package com.dorvavia.gui.orchid.widget;

import com.dorvavia.gui.orchid.model.impl.FileTreeEntry;
import com.dorvavia.gui.orchid.model.impl.FileTreeModel;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * This widget can be used to browse for files in the filesystem.
 *   <p>
 *  There are a few methods for hiding the various buttons, as well as
 *  buttons for deleting the current directory and the selected file, and a
 *  text box and button for creating a new directory in the current directory.
 */
@PublicApi
public class OFileList extends OFileSelect
{
    /**
     * Input for the new directory's name; the create listener clears it after a successful create.
     */
    protected OTextInput directoryName;
    protected OSubmitButton createDirectory;
    protected OConfirmButton deleteDirectory;
    protected OConfirmButton deleteFile;

    protected boolean showFiles = true;
    protected boolean showCreateDirectory = true;
    protected boolean showDeleteDirectory = true;
    protected boolean showDeleteFile = true;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // Superclass initialisation runs first; the file list it exposes is used below when wiring
        // the delete-file button.
        super.initSelf(oc);

        directoryName = new OTextInput();
        addAndInitChild(oc,directoryName);
        createDirectory = new OSubmitButton();
        createDirectory.setLabel(LocaleUtil.format("cm.widget.FileList.CreateDirectory",
                                                   oc.getMessageBundle()));
        createDirectory.addSubmitListener(new WidgetEventListener()
            {
                @Override
                public void processEvent(OrchidContext oc,
                                         OrchidEvent event)
                    throws OrchidException
                {
                    // Acts only for this button and a non-empty name, e.g. currentDirectory "docs"
                    // plus name "img" gives the path built by buildPath and creates it.
                    if(event.getWidget() == createDirectory &&
                       directoryName.getText() != null &&
                       directoryName.getText().length() > 0)
                    {
                        String path =
                            getFileModel().buildPath(currentDirectory,
                                                     directoryName.getText());
                        getFileModel().createDirectory(path);
                        directoryName.setText("");
                        // refresh the currently selected tree entry.
                        FileTreeModel ftm =
                            (FileTreeModel)directoryTree.getModel();
                        FileTreeEntry selected =
                            (FileTreeEntry)ftm.getSelectedEntry();
                        // Expanding the selected tree entry again makes the new directory show up
                        // under it.
                        if(selected != null)
                        {
                            ftm.expandEntry(selected);
                        }
                    }
                }
            });
        addAndInitChild(oc, createDirectory);

        deleteDirectory = new OConfirmButton();
        addAndInitChild(oc, deleteDirectory);
        deleteDirectory.setLabel(LocaleUtil.format("cm.widget.FileList.DeleteDirectory",oc.getMessageBundle()));
        String confirmMessage =
            LocaleUtil.format("cm.widget.FileList.DeleteDirectory.Confirm", oc.getMessageBundle());
        deleteDirectory.setConfirmMessage(confirmMessage);
        deleteDirectory.addSubmitListener(new WidgetEventListener()
            {
                @Override
                public void processEvent(OrchidContext oc,
                                         OrchidEvent event)
                    throws OrchidException
                {
                    if(event.getWidget() == deleteDirectory)
                    {
                        // In tree mode the selected entry decides whether deletion happens, but
                        // the path deleted is currentDirectory.
                        if(useTree)
                        {
                            FileTreeModel ftm =
                                (FileTreeModel)directoryTree.getModel();
                            FileTreeEntry selected =
                                (FileTreeEntry)ftm.getSelectedEntry();
                            if(selected != null &&
                               selected.isDirectory())
                            {
                                FileTreeEntry parent =
                                    (FileTreeEntry)selected.getParent();
                                // An entry with no parent is the tree root, which is never
                                // deleted; the handler returns without changes.
                                if(parent == null)
                                {
                                    return;
                                }
                                getFileModel().
                                    deleteDirectory(currentDirectory);
                                // After deletion, the current directory moves to the parent's path
                                // and the selection moves to the parent, which is re-expanded so
                                // the removed child disappears.
                                currentDirectory = ftm.getPath(parent);
                                ftm.unselect(selected);
                                ftm.select(parent);
                                ftm.expandEntry(parent);
                            }
                        }
                        else
                        {
                            String directory =
                                directoryList.getSelectedValue();
                            // In list mode an empty selection and the "[..]" entry are skipped;
                            // currentDirectory stays unchanged after deletion.
                            if(directory != null &&
                               directory.length() > 0 &&
                               !directory.equals("[..]"))
                            {
                                getFileModel().
                                    deleteDirectory(getFileModel().
                                                    buildPath(currentDirectory,
                                                              directory));
                            }
                        }
                    }
                }
            });

        deleteFile = new OConfirmButton();
        addAndInitChild(oc, deleteFile);
        confirmMessage = LocaleUtil.format("cm.widget.FileList.DeleteFile.Confirm", oc.getMessageBundle());
        deleteFile.setConfirmMessage(confirmMessage);
        // Ties the confirm button's activation script to the file list's client-side value.
        deleteFile.setActivationScriptSnippet(getFileList().getJSValue());
        deleteFile.addSubmitListener(new WidgetEventListener()
            {
                @Override
                public void processEvent(OrchidContext oc,
                                         OrchidEvent event)
                    throws OrchidException
                {
                    // Unlike the other two listeners, this one does not compare event.getWidget();
                    // it deletes currentDirectory joined with the selected file name when that
                    // name is non-empty.
                    String file = fileList.getSelectedValue();

                    if(file != null &&
                       file.length() > 0)
                    {
                        getFileModel().
                            deleteFile(
                                getFileModel().buildPath(currentDirectory,
                                                         file));
                    }
                }
            });

        deleteFile.setLabel(LocaleUtil.format("cm.widget.FileList.DeleteFile",oc.getMessageBundle()));
    }

    /**
     * If true viewing files is permitted.  If false viewing files is not
     * permitted.
     */
    public void setShowFiles(boolean showFiles)
    {
        this.showFiles = showFiles;
    }

    /**
     * Returns true if file viewing is permitted, false otherwise.
     */
    public boolean getShowFiles()
    {
        return showFiles;
    }


    /**
     * If true creating directories is permitted.  If false creating
     * directories is not permitted.
     */
    public void setShowCreateDirectory(boolean showCreateDirectory)
    {
        this.showCreateDirectory = showCreateDirectory;
    }

    /**
     * Returns true if directory creation is permitted, false otherwise.
     */
    public boolean getShowCreateDirectory()
    {
        return showCreateDirectory;
    }

    /**
     * If true deleting directories is permitted.  If false deleting
     * directories is not permitted.
     */
    public void setShowDeleteDirectory(boolean showDeleteDirectory)
    {
        this.showDeleteDirectory = showDeleteDirectory;
    }

    /**
     * Returns true if directory deletion is permitted, false otherwise.
     */
    public boolean getShowDeleteDirectory()
    {
        return showDeleteDirectory;
    }

    /**
     * If true deleting files is permitted.  If false deleting files is not
     * permitted.
     */
    public void setShowDeleteFile(boolean showDeleteFile)
    {
        this.showDeleteFile = showDeleteFile;
    }

    public boolean getShowDeleteFile()
    {
        return showDeleteFile;
    }

    /**
     * Returns the name input field.
     */
    public OTextInput getNewDirectoryNameInput()
    {
        return directoryName;
    }

    /**
     * Returns the create directory submit button.
     */
    public OButton getCreateDirectoryButton()
    {
        return createDirectory;
    }

    /**
     * Returns the delete directory submit button.
     */
    public OButton getDeleteDirectoryButton()
    {
        return deleteDirectory;
    }

    /**
     * Returns the delete file submit button.
     */
    public OButton getDeleteFileButton()
    {
        return deleteFile;
    }

    /**
     * Renders the widget.
     */
    @Override
    public void localRender(OrchidContext oc)
        throws OrchidException, IOException
    {
        Device device = oc.getDevice();
        device.print("<div class=\"p-file-list\">");

        // The action controls sit inside this block, so turning off showDirectories also hides
        // create and delete-directory regardless of their own flags.
        if(showDirectories)
        {
            device.print("<div class=\"directories\">");

            if(useTree)
            {
                directoryTree.render(oc);
            }
            else
            {
                // Only list mode shows the current directory as text, escaped with toHTML; the
                // tree shows its own selection.
                device.println("<div class=\"current\">" +
                               (currentDirectory == null ? null : CharConv.CC.toHTML(currentDirectory)) +
                               "</div>");
                directoryList.render(oc);
            }

            device.print("</div>");
            device.print("<div class=\"actions\">");

            // The enter-directory button is rendered only in list mode.
            if(!useTree)
            {
                enterDirectory.render(oc);
            }

            if(showCreateDirectory)
            {
                directoryName.render(oc);
                createDirectory.render(oc);
            }
            if(showDeleteDirectory)
            {
                deleteDirectory.render(oc);
            }
            device.print("</div>");
        }
        if(showFiles)
        {
            device.print("<div class=\"files\">");

            fileList.render(oc);
            // The delete-file button is inside the files block, so hiding files hides it too.
            if(showDeleteFile)
            {
                deleteFile.render(oc);
            }
            device.print("</div>");
        }
        device.print("</div>");
    }


    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // The name input is switched through setEditable, while the three buttons use setEnabled.
        directoryName.setEditable(enabled);
        createDirectory.setEnabled(enabled);
        deleteDirectory.setEnabled(enabled);
        deleteFile.setEnabled(enabled);
    }
}
