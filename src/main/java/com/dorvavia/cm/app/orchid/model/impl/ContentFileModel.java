package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.gui.orchid.model.impl.FileModelBase;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file model over the files of one Content. With no content set, listings are empty and the
 * write, read and delete methods log a warning and return without an error.
 */
public class ContentFileModel extends FileModelBase
{
    private static String CLASS = ContentFileModel.class.getName();
    private static Logger logger = 
        Logger.getLogger(ContentFileModel.CLASS);
    
    private Content content;

    
    /**
     * Initializes this model.
     */
    public void init(OrchidContext oc)
    {
    }

    public void setContent(Content content) 
    {
        this.content = content;
    }
    
    /**
     * Check if this model is ready.
     * 
     * @return <code>true</code> if this model is ready, <code>false</code>
     *         if more data is needed.
     */
    public boolean isReady()
    {
        // The model is ready only once setContent has been given a non-null content.
        return content != null;
    }
    
    /**
     * Gets a list of all files and sub-directories in a directory.
     * 
     * @param directory The directory from which to list the entries. 
     * @return A <code>List</code> of entry names.
     */
    public List<String> getDirectory(String directory)
        throws ErrorMessageException
    {
        ArrayList<String> contents = new ArrayList<String>();
        try
        {
            // A null array from the lookup is treated as an empty directory.
            ContentFileInfo[] files = getFilesInternal(directory);
            for (int i = 0; files != null && i < files.length; i++) {
                contents.add(files[i].getName());
            }            
            return contents;
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "getDirectory", 
                        "Could not list directory", cme);
            throw new ErrorMessageException("Could not list directory",
                "cm.msg.file.CouldNotListDirectory", new Object[] { directory },
                cme);
        } 
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "getDirectory", 
                        "Could not list directory", ioe);
            throw new ErrorMessageException("Could not list directory",
                "cm.msg.file.CouldNotListDirectory", new Object[] { directory },
                ioe);
        }
    }

    /**
     * Gets a list of all sub-directories of a directory.
     * 
     * @param directory The directory to list the sub-directories of.
     * @return A <code>List</code> of sub-directory names.
     */
    public List<String> getSubDirectories(String directory)
        throws ErrorMessageException
    {
        ArrayList<String> directories = new ArrayList<String>();
        try
        {
            ContentFileInfo[] files = getFilesInternal(directory);
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    directories.add(files[i].getName());
                }
            }
            return directories;
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "getSubDirectories", 
                        "Could not list directories", cme);
            throw new ErrorMessageException("Could not list directories",
                "cm.msg.file.CouldNotListSubdirs", new Object[] { directory },
                cme);
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "getSubDirectories", 
                        "Could not list directories", ioe);
            throw new ErrorMessageException("Could not list directories",
                "cm.msg.file.CouldNotListSubdirs", new Object[] { directory },
                ioe);
        }
    }

    /**
     * Gets a list of all files in a directory.
     * 
     * @param directory The directory from which to list the files.
     * @return A <code>List</code> of all files.
     */
    public List<String> getFiles(String directory)
        throws ErrorMessageException
    {
        ArrayList<String> fileList = new ArrayList<String>();
        try
        {
            ContentFileInfo[] files = getFilesInternal(directory);
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    fileList.add(files[i].getName());
                }
            }
            return fileList;
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "getFiles", 
                        "Could not list files", cme);
            throw new ErrorMessageException("Could not list files",
                "cm.msg.file.CouldNotListFiles", new Object[] { directory },
                cme);
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "getFiles", 
                        "Could not list files", ioe);
            throw new ErrorMessageException("Could not list files",
                "cm.msg.file.CouldNotListFiles", new Object[] { directory },
                ioe);
        }
    }

    protected ContentFileInfo[] getFilesInternal(String directory) 
        throws CMException, IOException
    {
        // An unset content gives an empty listing rather than an exception.
        if (content == null) {
            logger.logp(Level.WARNING, CLASS, "getFilesInternal", 
                        "Content not set");
            return new ContentFileInfo[0];
        }
        
        ContentFileInfo[] files = content.listFiles(directory, false);
        // With no file filters, the server's array is returned as it is.
        if (this.fileFilters.size() == 0) {
            return files;
        }
        ArrayList<ContentFileInfo> accepted = new ArrayList<ContentFileInfo>();
        for (int i = 0; i < files.length; i++)
        {
            ContentFileInfo file = files[i];
            // A file is kept only if checkFile in the base class accepts it.
            if (checkFile(file.getName(), directory, file.isDirectory())) {
                accepted.add(file);
            }
        }
        return accepted.toArray(new ContentFileInfo[accepted.size()]);
    }
    
    /**
     * Creates a directory.
     * 
     * @param directory The directory to create.
     */
    public void createDirectory(String directory)
        throws ErrorMessageException
    {
        createDirectory(directory, false);
    }

    /**
     * Creates a directory.
     * 
     * @param directory The directory to create.
     * @param createParents If parent directories should be created.
     */
    public void createDirectory(String directory, boolean createParents)
        throws ErrorMessageException
    {
        // The caller is not told that nothing was created.
        if (content == null) {
            logger.logp(Level.WARNING, CLASS, "createDirectory", 
                        "Content not set");
            return;
        }
        
        try
        {
            content.createDirectory(directory, createParents);
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "createDirectory", 
                        "Could not create directory", cme);
            throw new ErrorMessageException("Could not create directory",
                "cm.msg.file.CouldNotCreateDir", new Object[] { directory },
                cme);
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "createDirectory", 
                        "Could not create directory", ioe);
            throw new ErrorMessageException("Could not create directory",
                "cm.msg.file.CouldNotCreateDir", new Object[] { directory },
                ioe);
        }
    }
    
    public void createDirectoryIfNotExists(String directory) throws ErrorMessageException
    {
        try {
            // Any exception from the lookup is taken to mean the directory is missing. It is then
            // created together with its missing parents.
            content.getFileInfo(directory);
        } catch (Exception e) {
            createDirectory(directory, true);
        }
    }
    
    /**
     * Deletes all files and sub-directories of a directory.
     * 
     * @param directory The directory to delete.
     */
    public void deleteDirectory(String directory)
        throws ErrorMessageException
    {
        if (content == null) {
            logger.logp(Level.WARNING, CLASS, "deleteDirectory", 
                        "Content not set");
            return;
        }
        
        try
        {
            content.deleteDirectory(directory, true);
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "deleteDirectory", 
                        "Could not delete directory", cme);
            throw new ErrorMessageException("Could not delete directory",
                "cm.msg.file.CouldNotDeleteDir", new Object[] { directory },
                cme);
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "deleteDirectory", 
                        "Could not delete directory", ioe);
            throw new ErrorMessageException("Could not delete directory",
                "cm.msg.file.CouldNotDeleteDir", new Object[] { directory },
                ioe);
        }
    }
    
    /**
     * Writes data to a file in the Content Manager. Called from the body of a 
     * command to store uploaded data.
     * 
     * @param path The path of the file to write.
     * @param data The data to write to the file.
     */
    public void writeFile(String path, InputStream data)
        throws ErrorMessageException
    {
        // Without a content, the upload is dropped after a warning and no exception is thrown.
        if (content == null) {
            logger.logp(Level.WARNING, CLASS, "writeFile", 
                        "Content not set");
            return;
        }
        
        try
        {
            content.importFile(path, data);
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "writeFile", 
                        "Could not write file", cme);
            throw new ErrorMessageException("Could not write file",
                "cm.msg.file.CouldNotWriteFile", new Object[] { path }, cme);
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "writeFile", 
                        "Could not write file", ioe);
            throw new ErrorMessageException("Could not write file",
                "cm.msg.file.CouldNotWriteFile", new Object[] { path }, ioe);
        }
    }
    
    public void writeFile(String path, boolean createDirectoryIfNotExists, InputStream data) throws ErrorMessageException
    {
        // A path without a parent directory has nothing to create
        if (createDirectoryIfNotExists && path.lastIndexOf("/") > 0) {
            // For example, "a/b/c.txt" gives the directory "a/b". "/c.txt" has its last slash at
            // index 0, so it is skipped by the check above.
            String dir = path.substring(0, path.lastIndexOf("/"));
            createDirectoryIfNotExists(dir);
        }
        
        writeFile(path, data); 
    }

    /**
     * Deletes one file.
     * 
     * @param path The path to the file to delete.
     */
    public void deleteFile(String path)
        throws ErrorMessageException
    {
        // A missing file raises an error by default.
        deleteFile(path, true);
    }

    /**
     * Deletes one file.
     * 
     * @param path The path to the file to delete.
     * @param errorOnMissingFile Should a <code>ErrorMessageException</code>
     * be thrown if the file is missing?
     */
    public void deleteFile(String path, boolean errorOnMissingFile)
        throws ErrorMessageException
    {
        if (content == null) {
            logger.logp(Level.WARNING, CLASS, "deleteFile", "Content not set");
            return;
        }
        
        try
        {
            content.deleteFile(path);
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "deleteFile", 
                        "Could not delete file", cme);
            throw new ErrorMessageException("Could not delete file",
                "cm.msg.file.CouldNotDeleteFile", new Object[] { path }, cme);
        }
        catch (FileNotFoundException nfe)
        {
            // With errorOnMissingFile set to false, a missing file is ignored without even a log
            // entry. Because FileNotFoundException is an IOException, it must be caught before the
            // IOException clause.
            if (errorOnMissingFile) {
                logger.logp(Level.WARNING, CLASS, "deleteFile", 
                            "Could not delete file", nfe);
                throw new ErrorMessageException("Could not delete file",
                    "cm.msg.file.CouldNotDeleteFile", new Object[] { path }, 
                    nfe);
            }
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "deleteFile", 
                        "Could not delete file", ioe);
            throw new ErrorMessageException("Could not delete file",
                "cm.msg.file.CouldNotDeleteFile", new Object[] { path }, ioe);
        }
    }
    
    /**
     * Reads data from a file in the Content Manager. This code can be
     * used from the body of a command to provide a file to download.
     * 
     * @param path The path of the file to read.
     * @param data The <code>OutputStream</code> to write the data to.
     */
    public void readFile(String path, OutputStream data)
        throws ErrorMessageException
    {
        // Without a content, nothing is written to the stream and no error is raised.
        if (content == null) {
            logger.logp(Level.WARNING, CLASS, "readFile", "Content not set");
            return;
        }
        
        try
        {
            content.exportFile(path, data);
        }
        catch (CMException cme)
        {
            logger.logp(Level.WARNING, CLASS, "readFile", 
                        "Could not read file", cme);
            throw new ErrorMessageException("Could not read file",
                "cm.msg.file.CouldNotReadFile", new Object[] { path }, cme);
        }
        catch (IOException ioe)
        {
            logger.logp(Level.WARNING, CLASS, "readFile", 
                        "Could not read file", ioe);
            throw new ErrorMessageException("Could not read file",
                "cm.msg.file.CouldNotReadFile", new Object[] { path }, ioe);
        }
    }
    
}
