/*
 * Represents a file or directory as a tree node that keeps the real file name beside its display
 * name. It chooses a directory or article icon once, at construction.
 */
package com.dorvavia.gui.orchid.model.impl;

import com.dorvavia.orchid.model.TreeEntry;

public class FileTreeEntry extends TreeEntry {
	private boolean isDirectory;

	/** The actual filename of the TreeEntry */
	private String fileName;

	public FileTreeEntry(String name, String fileName, TreeEntry parent,
			boolean isDirectory, String entryId, TreeEntry[] childEntries) {
		super(name, entryId, parent, childEntries);

		this.isDirectory = isDirectory;
		this.fileName = fileName;

		if (isDirectory) {
			setIconPath("/icons/department.png");
		} else {
			setIconPath("/icons/article.png");
		}
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * The persistent id is the file name, not the entryId given to the parent constructor.
	 */
	public String getPersistentId() {
		return fileName;
	}

	/**
	 * Display name and file name must both match; when this entry is a directory the other must
	 * also be one, while a file entry ignores the other's directory flag.
	 */
	public boolean equals(TreeEntry obj) {
		if (obj instanceof FileTreeEntry
				&& getName().equals(obj.getName())
				&& fileName.equals(((FileTreeEntry) obj).getFileName())) {
			if (isDirectory) {
				if (((FileTreeEntry) obj).isDirectory()) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

}
