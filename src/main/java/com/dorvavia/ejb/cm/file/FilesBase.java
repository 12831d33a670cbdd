package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStreamWrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * File-system store for one content's files under filesRootDir. Callers pass '/'-separated paths
 * relative to that root, and checkPath normalizes every one. The root is created on demand by
 * createDirectory and importFile. getFileInfo and listFiles report a missing root as an empty
 * root.
 */
public class FilesBase implements Files
{
	/** 
	 * The fully qualified class name of this class.
	 */
	protected static final String CLASS = FilesBase.class.getName();

	/** 
	 * The logging interface.
	 */
	protected static final Logger logger = Logger.getLogger(CLASS);


	/**
	 * Buffer size for file transfers.
	 */
	protected static final int BUFSIZE = 8 * 1024;

    /** Pathname of the root directory of the storage. */
	protected File filesRootDir;
	
	/** ContentId of the content this object manages files for. */
	protected ContentId contentId;
	
  /**
   * Leaves filesRootDir and contentId null. Every method that touches filesRootDir needs the root
   * set first.
   */
  public FilesBase()
  {
    
  }
    
	public FilesBase(File filesRootDir, ContentId contentId)
	{
		this.filesRootDir = filesRootDir;
		this.contentId = contentId;
	}

	/**
	 * Builds the storage path from the major number, the segments FilePaths derives from the minor
	 * number, and the version string, joined with File.separator. The capacity of 64 is only a
	 * starting size.
	 */
	public static String createPath(VersionedContentId contentId)
	{
		String sep = File.separator;
		StringBuffer buf = new StringBuffer(64);

		buf.append(contentId.getMajor());
		buf.append(sep);
		FilePaths.appendPathFromMinor(buf, contentId.getMinor(), sep);
		buf.append(sep);
		buf.append(VersionedContentId.versionString(contentId.getVersion()));

		return buf.toString();
	}
    
	/**
	 * Tries to load file storage. No action in this implementation.
	 */
    public void load()
	{
        // no action
    }
    
    public void store()
	{
        // no action
    }
    
	/**
	 * Normalizes a caller path. A null path becomes "". Leading and trailing slashes are stripped,
	 * so "/a/b/" becomes "a/b" and "///" becomes "", which means the root. The result never starts
	 * or ends with '/'. Inner repeated slashes are kept.
	 */
	public static String checkPath(String path) throws IOException
	{
        // check for null
		if (path == null)
			path = "";

        int start = 0;
        int end = path.length() - 1;

        // trim leading slashes
        while (start <= end && path.charAt(start) == '/')
            start++;

        // trim trailing slashes
        while (end >= start && path.charAt(end) == '/')
            end--;

        // When the path is all slashes, start passes end, and substring(start, start) yields "".
        path = path.substring(start, end + 1);

        // check for control characters and backslashes
        int len = path.length();

        for (int i = 0; i < len; i++) {
        	char chr = path.charAt(i);
        	// Rejects C0 controls (0x00-0x1f), DEL and C1 controls (0x7f-0x9f), and backslash.
        	// Backslash is refused because the path is later mapped onto File.separatorChar.
        	if (chr <= 0x1f
        			|| (chr >= 0x7f && chr <= 0x9f)
        			|| chr == 0x5c) // backslash
        	{
        		String hex = "0x" + Integer.toHexString(chr);
        		throw new IOException("illegal character '" + chr + "' (" + hex + ") in path '" + path + "'");
        	}
        }

        // catch '..'
        if (path.startsWith("../") || path.indexOf("/../") >= 0
                || path.equals("..") || path.endsWith("/.."))
            throw new IOException("illegal '../' in path '" + path + "'");

		return path;
	}
    
    /**
     * Gets info about a file or directory.
     * @param path full path of file
     * @return content file info
     * @exception java.io.IOException
     */
    public ContentFileInfo getFileInfo(String path) throws IOException
	{
        path = checkPath(path);

        // check for existence and type first

        File file = null;

        // With no root directory, only the root itself exists, reported as an empty directory with
        // no path.
        if (!this.filesRootDir.exists()) {
            // allow if root
            if (path.length() == 0) {
                return new ContentFileInfo(null, "", null, true, 0, 0);
            } else {
                throw new FileNotFoundException("file/directory '" + path + "' not found in " + this.contentId);
            }
        } else {
            String filesPath = path.replace('/', File.separatorChar);
            file = new File(this.filesRootDir, filesPath);

            if (!file.exists()) {
                throw new FileNotFoundException("file/directory '" + path + "' not found in " + this.contentId);
            }
        }

        boolean isDir = file.isDirectory();
        String filePath = "";
        // Splits off the parent part. "a/b/c.txt" gives path "a/b"; a top-level entry gets "".
        int i = path.lastIndexOf('/');

        if (i > 0) {
            filePath = path.substring(0, i);
        }

        return new ContentFileInfo(filePath, file.getName(), null, isDir,
                                   file.lastModified(), isDir ? 0 : file.length());
    }

    /**
     * Gets list of content files in a directory.
     * @param dirPath directory path
     * @param recurse set to true to list files in all subdirs
     * @return array of ContentFileInfo's
     * @exception java.io.IOException
     */
    public ContentFileInfo[] listFiles(final String dirPath,
                                       final boolean recurse)
        throws IOException
	{
		String path = checkPath(dirPath);

        File dirFile = null;

        if (!this.filesRootDir.exists()) {
            // allow if root
            if (path.length() == 0) {
                return new ContentFileInfo[0];
            } else {
                throw new FileNotFoundException("directory '" + path + "' not found in " + this.contentId);
            }
        } else {
            String filesPath = path.replace('/', File.separatorChar);
            dirFile = new File(this.filesRootDir, filesPath);
        }

        if (!dirFile.exists() || !dirFile.isDirectory()) {
            throw new FileNotFoundException("directory '" + path + "' not found in " + this.contentId);
        }

        ArrayList files = new ArrayList();

        listFiles(files, path, dirFile, recurse);

        return (ContentFileInfo[])files.toArray(new ContentFileInfo[files.size()]);
    }

    // helper method for listFiles()
    protected void listFiles(final ArrayList files,
                             final String filePath, final File dir, final boolean recurse)
        throws IOException
	{
        // File.list gives no defined order, so listing results are not sorted.
        String[] fileNames = dir.list();
        int i = 0;
        int n = fileNames.length;

        while (i < n) {
            String fileName = fileNames[i++];

            File file = new File(dir, fileName);
            boolean isDir = file.isDirectory();
            // Each entry records its parent's path relative to the root. Directories are reported
            // with size 0.
            ContentFileInfo cfi = new ContentFileInfo(filePath, fileName,
                                                      null, isDir, file.lastModified(), isDir ? 0 : file.length());
            files.add(cfi);

            if (recurse && isDir) {
                // Avoids a leading slash on children of top-level directories, so they get "a"
                // rather than "/a".
                if (filePath.length() > 0) {
                    listFiles(files, filePath + '/' + fileName, file, recurse);
                } else {
                    listFiles(files, fileName, file, recurse);
                }
            }
        }
    }
    
    /**
     * Ensures that the directory, including parent directories if necessary,
     * exists.
     * 
     * @param f
     *            directory to create.
     * @throws IOException
     *             if directory or one of its parents could not be created, or
     *             if one of the existing entities along the way turns out not
     *             to be a directory.
     */
    private void ensureDirectoryExists(File f)
    throws IOException {
        // Creates parents top-down. A failed mkdir is accepted when the directory exists
        // afterwards, which covers creation by another thread or process in between.
        if (f.isDirectory()) {
            return;
        } else {
            File parent = f.getParentFile();

            if (parent != null) {
                ensureDirectoryExists(parent);
            }

            if (!f.mkdir()) {
                if (f.exists()) {
                    // File already exists. Did another thread create it?
                    if (f.isDirectory()) {
                        logger.fine(f + " created by other thread");
                    } else {
                        throw new IOException(f + " is not a directoy");
                    }
                } else {
                    throw new IOException("Could not create directory " + f);
                }
            }
        }
    }

    /**
     * Creates a directory.
     * @param dirPath full path of directory
     * @param recurse set to true to create parent directories as necessary
     * @exception java.io.IOException
     */
    public void createDirectory(String dirPath, boolean recurse)
        throws IOException
    {
        String path = checkPath(dirPath);
        // The root is always created, even without recurse, so the parent check below only
        // concerns levels under the root.
        ensureDirectoryExists(filesRootDir);
        String filesPath = path.replace('/', File.separatorChar);
        File pathFile = new File(this.filesRootDir, filesPath);

        if (!recurse) {
            // check if parent dir exists, only if recurse is off
            File parentFile = pathFile.getParentFile();

            // A '/' after the first character means the path has a parent below the root.
            // Top-level directories need only the root.
            if (path.indexOf('/') > 0 && !parentFile.isDirectory()) {
                throw new IOException("Can not create directory '" + path + "': parent directory does not exist in " + this.contentId);
            }
        }
        
        // An existing directory is not an error.
        ensureDirectoryExists(pathFile);
    }

    /**
     * Deletes a directory.
     * @param dirPath full path of directory
     * @param recurse set to true to delete subdirectories recursively
     * @exception java.io.IOException
     */
    public void deleteDirectory(String dirPath, boolean recurse)
        throws IOException {
        String path = checkPath(dirPath);
        String filesPath = path.replace('/', File.separatorChar);
        File pathFile = new File(this.filesRootDir, filesPath);

        // Only a recursive delete of the missing root is a no-op. Every other missing path fails.
        if (!pathFile.exists()) {
            // allow if root
            if (path.length() == 0 && recurse) {
                return;
            } else {
                throw new FileNotFoundException("directory '" + path + "' not found in " + this.contentId);
            }
        }

        if (!pathFile.isDirectory()) {
            throw new IOException("'" + path + "' is not a directory in " + this.contentId);
        }

        // Deleting the root recursively removes filesRootDir itself, not just its contents.
        if (recurse) {
            deleteRecursive(pathFile);
        } else {
            // no recursion = delete only this one
            if (!pathFile.delete()) {
                throw new IOException("Couldn't delete directory " + path);
            }
        }
    }

    // helper method for deleteDirectory()
    protected void deleteRecursive(final File dir)
        throws IOException
	{
        // Children are removed before their directory, because a directory must be empty to be
        // deleted.
        String[] fileNames = dir.list();
        int i = 0;
        int n = fileNames.length;

        while (i < n) {
            String fileName = fileNames[i++];
            File file = new File(dir, fileName);

            if (file.isDirectory()) {
                deleteRecursive(file);
            } else {
                file.delete();
            }
        }

        dir.delete();
    }

    /**
     * Writes a file.
     * @param path full path of file
     * @param is stream to read file data from
     * @exception java.io.IOException
     */
    public void importFile(String path, RemoteInputStream is)
        throws IOException
	{
    	FileOutputStream fos = null;
    	try {
        // With recurse false, the parent directory must already exist, and only the root is
        // created. An existing file is truncated and overwritten.
        File pathFile = importFilePrepare(path, false);
        fos = new FileOutputStream(pathFile);
        // The remote stream returns null at end of data. Every non-null chunk is written whole.
        byte [] buf = is.read(BUFSIZE);
        while (buf != null) {
        	fos.write(buf);
        	buf = is.read(BUFSIZE);
        }    		
    	} finally {
    		if (fos != null) {
    			fos.close();
    		}
    		// The caller's stream is closed in every case, including when path checks fail before
    		// anything is written.
    		is.close();
    	}
    }

    /**
     * Writes a file.
     * @param path full path of file
     * @param data file data
     * @exception java.io.IOException
     */
    public void importFile(String path, byte [] data)
        throws IOException
	{
    	FileOutputStream fos = null;
    	try {
        File pathFile = importFilePrepare(path, false);
	        fos = new FileOutputStream(pathFile);
	        fos.write(data);
    	} finally {
    		if (fos != null) {
    			fos.close();
    		}
    	}
    }
    
    /**
     * A separator after the first character means the file lies in a subdirectory. With recurse
     * true, missing parents are created. Otherwise a missing parent fails before any file is
     * opened.
     */
    protected File importFilePrepare(String path, boolean recurse) throws IOException {
        path = checkPath(path);
        ensureDirectoryExists(filesRootDir);
        
        String filesPath = path.replace('/', File.separatorChar);
        int i = filesPath.lastIndexOf(File.separatorChar);

        if (i > 0) {
            String dirPath = filesPath.substring(0, i);
            File dir = new File(this.filesRootDir, dirPath);

            if (!dir.exists()) {
                // Converted back to '/', because createDirectory runs the path through checkPath
                // again.
                dirPath = dirPath.replace(File.separatorChar, '/');

                if (recurse) {
                    createDirectory(dirPath, true);
                } else {
                    throw new IOException("no directory '" + dirPath + "' in " + this.contentId);
                }
            } else if (!dir.isDirectory()) {
                throw new IOException("'" + dirPath.replace(File.separatorChar, '/') + "' is not a directory in " + this.contentId);
            }
        }

        File pathFile = new File(this.filesRootDir, filesPath);
        return pathFile;
    }

    /**
     * Reads a file.
     * @param path full path of file
     * @param os stream to write file data into
     * @exception java.io.IOException
     */
    public void exportFile(String path, RemoteOutputStream os)
        throws IOException
	{
    	FileInputStream fis = null;
    	try {
    		// The file's existence is not checked beforehand. FileInputStream throws
    		// FileNotFoundException for a missing path or a directory.
    		File pathFile = exportFilePrepare(path);

    		fis = new FileInputStream(pathFile);
            exportFileInternal(fis, new RemoteOutputStreamWrap(os));
    	} finally {
            if (fis != null) {
                fis.close();
            }            
            // The remote stream is closed even if opening or copying fails.
            os.close();
    	}
    }
    
    /**
     * Reads a file.
     * @param path full path of file
     * @return file data
     * @exception java.io.IOException
     */
    public byte[] exportFile(String path)
        throws IOException
	{
    	FileInputStream fis = null;
    	try {
	        File pathFile = exportFilePrepare(path);
	        fis = new FileInputStream(pathFile);
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream(path.length());
	    	exportFileInternal(fis, baos);
	    	baos.flush();
	    	return baos.toByteArray();
    	} finally {
    		if (fis != null) {
    			fis.close();
    		}
    	}
    }

    protected void exportFileInternal(InputStream is, OutputStream os)
    	throws IOException
    {
    	byte[] buf = new byte[BUFSIZE];
    	// read blocks until at least one byte is available or returns -1 at end of stream, so the
    	// loop copies the whole file.
    	int n = is.read(buf);
    	
    	while (n > 0) {
    		os.write(buf, 0, n);
    		n = is.read(buf);
    	}
    }
    
    protected File exportFilePrepare(String path) throws IOException {
        path = checkPath(path);
        
        // A missing root means no file can exist, so this fails before the path is resolved.
        if (!this.filesRootDir.exists()) {
            throw new FileNotFoundException("file '" + path + "' not found in " + this.contentId);
        }
        
        String filesPath = path.replace('/', File.separatorChar);
        File pathFile = new File(this.filesRootDir, filesPath);
        return pathFile;
    }

    /**
     * Deletes a file.
     * @param path full path of file
     * @exception java.io.IOException
     */
    public void deleteFile(String path)
        throws IOException
	{
        path = checkPath(path);

        if (!this.filesRootDir.exists()) {
            throw new FileNotFoundException("file '" + path + "' not found in " + this.contentId);
        }

        String filesPath = path.replace('/', File.separatorChar);
        File pathFile = new File(this.filesRootDir, filesPath);

        // Directories are refused here, so this method never removes a directory.
        if (pathFile.isDirectory()) {
            throw new IOException("'" + path + "' is a directory, not a file in " + this.contentId);
        }
        
        pathFile.delete();
    }

	public void close() {
		
	}
}
