package com.dorvavia.ejb.cm.file;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.ContentId;
import com.dorvavia.ejb.rmi.RemoteInputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStream;
import com.dorvavia.ejb.rmi.RemoteOutputStreamWrap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read-only store that serves files as ClassLoader resources. It overrides streaming export only.
 * Listing, creating or deleting directories, deleting files and stream import all throw
 * IOException.
 */
public class FilesResource extends FilesBase {
    private String filesRootPath;

    private ClassLoader resourceStore;

    /**
     * Constructs this instance, saving the path of the directory
     * where the content version's files are supposed to be stored, making
     * sure that the path contains only forward slashes ('/') and that it
     * ends in forward slash.
     * 
     * @param filesRootDir File object representing the content version's directory.
     *     May contain backslashes ('\'), but backslashes are converted to
     *     forward slashes ('/'), so that they can be used when loading
     *     files as resources from a ClassLoader.
     * @param contentId content id of content version.
     * @param resourceStore a ClassLoader object. All resources that are to
     *     be exported are loaded from this ClassLoader.
     */
    public FilesResource(File filesRootDir, ContentId contentId,
                         ClassLoader resourceStore)
    {
        // The base class root stays null. Resources are located through filesRootPath instead.
        super(null, contentId);
        this.filesRootPath = filesRootDir.getPath();
        this.resourceStore = resourceStore;

        // Ensure path uses forward slashes only
        if (File.separatorChar != '/') {
            // ClassLoader resource names always use '/', whatever the platform separator.
            this.filesRootPath = this.filesRootPath.replace(File.separatorChar,
                                                            '/');
        }

        // Ensure path ends with a slash        
        if (!this.filesRootPath.endsWith("/")) {
            // The trailing slash lets a checked path be appended directly. Root "x/1" plus
            // "img/a.gif" gives "x/1/img/a.gif".
            this.filesRootPath = this.filesRootPath + "/";
        }
    }

    public ContentFileInfo[] listFiles(String dir, boolean recurse)
        throws java.io.IOException
    {
        throw new IOException("listFiles() is not supported " +
                "in FilesResource");
    }

    

    
    public void createDirectory(String path, boolean recurse)
        throws java.io.IOException
    {
        throw new IOException("createDirectory() is not supported " +
                "in FilesResource");
    }

    public void deleteDirectory(String path, boolean recurse)
        throws java.io.IOException
    {
        throw new IOException("deleteDirectory() is not supported " +
                "in FilesResource");
    }

    
    public void importFile(String path, RemoteInputStream is)
        throws java.io.IOException
    {
        throw new IOException("importFile() is not supported " +
                "in FilesResource");
    }
    
   
    /**
     * Reads a file from the resource store (as opposed to a filesystem).
     * 
     * @param path path of file relative to the content version's directory
     * @param os RemoteOutputStream to write file into
     * @exception java.io.IOException
     */
    public void exportFile(String path, RemoteOutputStream os)
        throws java.io.IOException
    {
        // checkPath strips leading slashes and rejects ".." segments, so the name stays under
        // filesRootPath.
        path = checkPath(path);
        path = this.filesRootPath + path;

        // A null stream means the resource was not found.
        InputStream is = resourceStore.getResourceAsStream(path);

        if (is == null) {
            throw new FileNotFoundException(
                            "file '" + path + "' not found in " +
                            this.contentId);
        }

        try {
            exportFileInternal(is,
                               new RemoteOutputStreamWrap(os));
        } finally {
            // Both streams are closed even if copying fails.
            is.close();
            os.close();
        }
    }
    

    public void deleteFile(String path) throws java.io.IOException {
        throw new IOException("deleteFile() is not supported " +
                "in FilesResource");
    }
}
