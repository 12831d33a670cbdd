package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStream;

import java.io.IOException;

/**
 * Manager interface for file storage.
 * 
 * @see com.dorvavia.ejb.cm.file.FilesBase
 * 
 */
public interface Files
{
	/**
	 * Tries to load file storage.
	 */
	public void load() throws IOException;
    
	/**
	 * Closes this store.
	 */
	public void close();
	
    /**
     * Gets info about a file or directory.
     * @param path full path of file
     * @return content file info
     * @exception java.io.IOException
     */
  public abstract ContentFileInfo getFileInfo(String path)
      throws java.io.IOException;

    /**
     * Gets list of content files in a directory.
     * @param dir directory path
     * @param recurse set to true to list files in all subdirs
     * @return array of ContentFileInfo's
     * @exception java.io.IOException
     */
  public abstract ContentFileInfo[] listFiles(String dir, boolean recurse)
      throws java.io.IOException;

    /**
     * Creates a directory.
     * @param path full path of directory
     * @param recurse set to true to create parent directories as necessary
     * @exception java.io.IOException
     */
  public abstract void createDirectory(String path, boolean recurse)
      throws java.io.IOException;

    /**
     * Deletes a directory.
     * @param path full path of directory
     * @param recurse set to true to delete subdirectories recursively
     * @exception java.io.IOException
     */
  public abstract void deleteDirectory(String path, boolean recurse)
      throws java.io.IOException;

    /**
     * Writes a file.
     * @param path full path of file
     * @param is stream to read file data from
     * @exception java.io.IOException
     */
  public abstract void importFile(String path, RemoteInputStream is)
      throws java.io.IOException;

    /**
     * Writes a file.
     * @param path full path of file
     * @param data file data
     * @exception java.io.IOException
     */
  public abstract void importFile(String path, byte [] data)
      throws java.io.IOException;

    /**
     * Reads a file.
     * @param path full path of file
     * @param os stream to write file data into
     * @exception java.io.IOException
     */
  public abstract void exportFile(String path, RemoteOutputStream os)
      throws java.io.IOException;

    /**
     * Reads a file.
     * @param path full path of file
     * @return file data
     * @exception java.io.IOException
     */
  public abstract byte [] exportFile(String path)
      throws java.io.IOException;

    /**
     * Deletes a file.
     * @param path full path of file
     * @exception java.io.IOException
     */
  public abstract void deleteFile(String path)
      throws java.io.IOException;
}
