/*
 * Declares a path-based file store made of directory listing, creation and deletion, file
 * streaming in and out, and pluggable filters. It also declares path helpers that split and join
 * slash-separated paths. Each operation on stored content declares ErrorMessageException, while
 * filter registration and the path helpers declare none.
 */
package com.dorvavia.gui.orchid.model.impl;

import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.model.OrchidModel;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface FileModel extends OrchidModel {
	List getDirectory(String path) throws ErrorMessageException;

	List getSubDirectories(String path) throws ErrorMessageException;

	List getFiles(String path) throws ErrorMessageException;

	void createDirectory(String path) throws ErrorMessageException;

	void deleteDirectory(String path) throws ErrorMessageException;

	/**
	 * The content to store is read from the caller's stream.
	 */
	void writeFile(String path, InputStream inputStream)
			throws ErrorMessageException;

	void deleteFile(String path) throws ErrorMessageException;

	void readFile(String path, OutputStream out) throws ErrorMessageException;

	void addFileFilter(FileFilter fileFilter);

	List getParentDirectoryNames(String filename);

	String getCurrentName(String filename);

	String[] splitPath(String filename);

	String getParentPath(String filename);

	String getParentDirectoryName(String currentPath);

	String buildPath(String path, String file);

	boolean isReady();
}
