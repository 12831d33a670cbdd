/*
 * Stores files as plain files under one storage directory; subclasses supply getFilePath to turn a
 * URI into a path relative to that directory. Every path goes through getFile, which rejects any
 * path that normalizes to a place outside the directory. Writers create missing parent
 * directories, and deleteFile can prune directories left empty. Both happen while holding
 * _directoryLock, so pruning cannot remove a directory between its creation and the opening of a
 * new file in it.
 */
package com.dorvavia.service.cm.basic.file;

import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.file.StdFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.logging.Logger;

public abstract class FileServiceLocalDisk extends FileServiceAbstract
{
    public static final FilenameEncoding DEFAULT_FILENAME_ENCODING = FilenameEncoding.ASCII;

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Used only as a monitor, shared by directory creation and pruning.
     */
    protected Object[] _directoryLock = new Object[0];
    
    protected File _storageDirectory;
    
    public FileServiceLocalDisk(File storageDirectory) 
    {
        this(storageDirectory, DEFAULT_FILENAME_ENCODING);
    }

    public FileServiceLocalDisk(File storageDirectory, FilenameEncoding filenameEncoding) 
    {
        setFilenameEncoding(filenameEncoding);
        
        _storageDirectory = storageDirectory;
        
        LOG.config("Local fileservice initialized using: '" + _storageDirectory + "', filenameEncoding: " + filenameEncoding);
    }
    
    protected FileInfo getFileInfo(URI uri) throws IOException {
        File file = getFile(getFilePath(uri));
        long length = file.length();
        long modifiedTime = file.lastModified();
        // java.io.File exposes no creation time, so the modification time is reported as the
        // creation time too; -1 marks the access time as unknown.
        long creationTime = modifiedTime;
        long accessTime = -1;

        FileInfo fi = new StdFileInfo(uri.toString(), null, length, null, 
                                      creationTime, modifiedTime, accessTime );
        return fi;
    }

    public void touchFile(URI uri, long t) throws IOException {
        File file = getFile(getFilePath(uri));

        // A failed setLastModified is only logged, and the caller is not told.
        if (!file.setLastModified(t)) {
            LOG.warning("Setting last modification time on file " + file.getPath() + " failed!");
        }
    }

    public boolean existsFile(URI uri) throws IOException
    {
        String filePath = getFilePath(uri);

        // A subclass may map an unknown URI to a null path; that counts as not existing instead of
        // failing in getFile.
        return filePath != null && getFile(filePath).exists();
    }

    /**
     * Returns whether the file was deleted. Empty parent directories are only removed
     * if the file was deleted and removeEmptyParents is set.
     */
    public boolean deleteFile(URI uri, boolean removeEmptyParents) throws IOException
    {
        File file = getFile(getFilePath(uri));
        // Pruning never starts from the storage directory itself.
        File parent = !file.equals(_storageDirectory) && removeEmptyParents ? file.getParentFile() : null;

        boolean deleted = file.delete();

        if (deleted && parent != null)
        {
            // File was deleted: check if anything has been left empty in the parent 
            synchronized(_directoryLock)
            {
                File pParent;
                
                // Walks upward deleting each empty directory. It stops at the storage directory,
                // at a directory that no longer exists, or at the first one that still has
                // entries; for example, deleting root/a/b/f.dat when b is then empty and a holds
                // another file removes b only.
                while(!parent.equals(_storageDirectory) && parent.exists() && parent.listFiles().length == 0) 
                {
                    pParent = parent.getParentFile();
                    parent.delete();
                    parent = pParent;
                }
            }
        }

        return deleted;
    }

	public InputStream readFile(URI uri) throws IOException
	{
		String filePath = getFilePath(uri);
				
        return readFile(filePath);
	}

	protected InputStream readFile(String filePath)
			throws IOException {
		// A null path, as for an unregistered URI, yields null instead of a stream.
		if(filePath!=null)
            return new FileInputStream(getFile(filePath));
        return null;
	}
	
	public OutputStream writeFile(URI uri) throws IOException
	{
	    String filePath = getFilePath(uri);

        return writeFile(filePath);
	}

	protected OutputStream writeFile(String filePath)
			throws IOException {
		return writeFile(filePath, false);
	}
	
	protected OutputStream writeFile(String filePath, boolean overwrite)
			throws IOException {
		File file = getFile(filePath);
		File parentDirectory = file.getParentFile();
		synchronized(_directoryLock)
		{
			if(overwrite && file.exists()) {
				throw new FileFoundException("The file: " + file.getAbsolutePath() + " already exists.");
			}
		    // mkdirs also returns false when the directory already exists, so a warning is logged
		    // only when the path is still not a directory.
		    if (!parentDirectory.mkdirs() && !parentDirectory.isDirectory())
		    {
		        LOG.warning("Failed to create directory " + parentDirectory.getPath() +
		                " or one of its parent directories");
		    }

		    // Opens without append, so an existing file is truncated.
		    return new FileOutputStream(file, false);
		}
	}

	protected File createSystemFilePath(String relativeFilePath)
	{
		File file = new File(_storageDirectory, relativeFilePath);
		if (!isInsideStorageDirectory(file)) {
			throw new IllegalArgumentException("File path is outside the storage directory: " + relativeFilePath);
		}
		return file;
	}

	private boolean isInsideStorageDirectory(File file)
	{
		// With no storage directory configured, every path is accepted.
		if (_storageDirectory == null) {
			return true;
		}
		// Both paths are made absolute and normalized before the prefix test, so a relative path
		// such as "../x" resolves above the directory and is rejected. Path.startsWith compares
		// whole path elements, so a sibling such as "/data2" does not count as inside "/data".
		Path base = _storageDirectory.getAbsoluteFile().toPath().normalize();
		Path target = file.getAbsoluteFile().toPath().normalize();
		return target.startsWith(base);
	}

	protected File getFile(String filePath)
	{
		return createSystemFilePath(filePath);
	}
	
	protected abstract String getFilePath(URI uri) throws IOException;
}
