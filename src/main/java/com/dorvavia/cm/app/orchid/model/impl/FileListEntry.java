/*
 * List entry for a file or directory. It stores the path and a directory flag beside the name and
 * id kept by ListEntry, and the constructor picks a folder or file icon from that flag.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.orchid.model.ListEntry;

/**
 * An entry (i.e directory or file) in a list of available files.
 *
 */
public class FileListEntry
    extends ListEntry
{
    private boolean directory;
    private String path;

    public FileListEntry(String name, String path, String id, boolean directory) {
        super(name, id);
        this.path = path;
        this.directory = directory;
        if(directory)
            setIconPath("/tree/folder0.gif");
        else
            setIconPath("/tree/file.gif");
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }
}
