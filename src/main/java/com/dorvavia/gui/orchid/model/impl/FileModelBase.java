package com.dorvavia.gui.orchid.model.impl;

import com.dorvavia.gui.orchid.util.FileFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class FileModelBase implements FileModel {
	/**
	 * Filters run in insertion order, and the first rejection decides.
	 */
	protected List<FileFilter> fileFilters = new ArrayList<FileFilter>();

	public void addFileFilter(FileFilter fileFilter) {
		fileFilters.add(fileFilter);
	}

	public void clearFileFilters() {
		fileFilters.clear();
	}

	/**
	 * Here we can filter out which files and directories the user is allowed
	 * to see. Override this method to allow for further filtering, such as only
	 * allowing some specific users to see certain files (based on the names and
	 * paths).
	 * 
	 * NOTE: We can also deny the user access to a specific directory or file by
	 * throwing an ErrorMessageException from readFile, deleteFile,
	 * deleteDirectory, getDirectory, getFiles, getSubDirectories,
	 * createDirectory, writeFile
	 * 
	 * @param fileName
	 *            Full path of file (Linux type separator)
	 * @param absolutePath
	 *            The directory of the file
	 * @param isDirectory
	 *            Whether the entry is a directory
	 * @return false if any registered filter rejects the entry
	 */
	protected boolean checkFile(String fileName, String absolutePath,
			boolean isDirectory) {
		for (int i = 0; i < fileFilters.size(); i++) {
			if (!fileFilters.get(i)
					.accept(fileName, absolutePath, isDirectory)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the chain from the root. For example, "/a/b" gives ["/", "a", "b"]. A relative "a/b"
	 * also gets "/" as its first entry, because the recursion ends at a null name.
	 */
	public List<String> getParentDirectoryNames(String filename) {
		String[] splittedPath = splitPath(filename);
		if (splittedPath[1] == null || splittedPath[1].equals("/")) {
			List<String> returnList = new ArrayList<String>();
			returnList.add("/");
			return returnList;
		} else {
			List<String> returnList = getParentDirectoryNames(splittedPath[0]);
			returnList.add(splittedPath[1]);
			return returnList;
		}
	}

	public String getCurrentName(String filename) {
		return splitPath(filename)[1];
	}

	public String getParentPath(String filename) {
		return splitPath(filename)[0];
	}

	/**
	 * "/a/b" gives "/a" and "/a" gives "/". Null, empty or slash-free input is returned unchanged.
	 * "/a/" only loses its trailing slash.
	 */
	public String getParentDirectoryName(String currentPath) {
		if (currentPath != null && currentPath.length() > 0
				&& currentPath.lastIndexOf("/") >= 0) {
			String newDir = currentPath.substring(0, currentPath
					.lastIndexOf("/"));
			if (newDir.length() == 0) {
				return "/";
			} else {
				return newDir;
			}
		} else {
			return currentPath;
		}
	}

	/**
	 * Splits a path into its parent path (ending with "/") and its last name.
	 * A trailing "/" is ignored; "/" itself yields {null, "/"}.
	 */
	public String[] splitPath(String filename) {
		// Null or empty input gives {null, null}.
		if (filename == null || filename.length() == 0) {
			return new String[2];
		}

		int charPos = filename.lastIndexOf("/");
		// A trailing "/" is dropped so the last real segment is returned. For example, "/a/" gives
		// {"/", "a"}.
		if (charPos == filename.length() - 1) {
			if (charPos == 0) {
				return new String[] { null, "/" };
			} else {
				filename = filename.substring(0, charPos);
				charPos = filename.lastIndexOf("/");
			}
		}

		if (charPos >= 0) {
			return new String[] { filename.substring(0, charPos + 1),
					filename.substring(charPos + 1) };
		} else {
			return new String[] { null, filename };
		}
	}

	/**
	 * The separator is added only when it is missing: ("/a", "b") and ("/a/", "b") both give
	 * "/a/b". A null or empty path returns file alone.
	 */
	public String buildPath(String path, String file) {
		if (path != null && path.length() > 0) {
			if (!path.endsWith("/")) {
				path = path + "/";
			}
			return path + file;
		} else {
			return file;
		}
	}
}
