/*
 * Reads, writes, lists and deletes files directly on the local file system, using each path string
 * exactly as given. The three listing methods share getFileNameList. When the inherited
 * fileFilters collection is non-empty, FileFilterWrapper passes each candidate to the inherited
 * checkFile, and CompoundFilter combines that check with a directory or non-directory test. init
 * does nothing and isReady always returns true, so no setup order is required.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.gui.orchid.model.impl.FileModelBase;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.context.OrchidContext;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Read / Write files from the Filesystem
 *
 */
public class FileSystemFileModel extends FileModelBase {
	private static String CLASS = ContentFileModel.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);
	
	public FileSystemFileModel() {}

    public void init(OrchidContext cctx) {}

    public boolean isReady() {
        return true;
    }

    /**
     * Returns bare names without parent paths. A null array, which File.listFiles returns when the
     * path is missing or is not a directory, gives an empty list.
     */
    protected List getFileNameList(File[] files) {
    	ArrayList fileNames = new ArrayList();
    	for (int i = 0; files != null && i < files.length; i++) {
    		fileNames.add(files[i].getName());
    	}
    	
    	return fileNames;
    }
    
    public List getDirectory(String directory) {
    	File dir = new File(directory);
    	// With no filters registered, every entry is returned, files and directories alike.
    	if (fileFilters.size() == 0) {
            return getFileNameList(dir.listFiles());
        } else {
            return getFileNameList(dir.listFiles(new FileFilterWrapper()));
        }
    }

    public List getSubDirectories(String directory) {
    	File dir = new File(directory);
        if (fileFilters.size() == 0) {
            return getFileNameList(dir.listFiles(new IsDirectoryFilter()));
        } else {
            return getFileNameList(dir.listFiles(new CompoundFilter(new IsDirectoryFilter(), new FileFilterWrapper())));  
        }
    }

    public List getFiles(String directory) {
    	File dir = new File(directory);
        if (fileFilters.size() == 0) {
            return getFileNameList(dir.listFiles(new IsNotDirectoryFilter()));
        } else {        	
            return getFileNameList(dir.listFiles(new CompoundFilter(new IsNotDirectoryFilter(), new FileFilterWrapper())));
        }
    }

    public void createDirectory(String directory) {
        File dir = new File(directory);
        // mkdir creates only the last path element, and its boolean result is not passed back to
        // the caller.
        dir.mkdir();
    }

    public void deleteDirectory(String directory) {
        File dir = new File(directory);
        deleteDirectory(dir);
    }

    /**
     * Works depth first, removing children before the directory itself, because File.delete cannot
     * remove a directory that still has entries.
     */
    public void deleteDirectory(File directory) {
    	File[] files = directory.listFiles();
    	for (int i = 0; files != null && i < files.length; i++) {
    		if (files[i].isDirectory()) {
    			deleteDirectory(files[i]);
    		} else {
    			deleteFile(files[i]);
    		}
    	}
    	directory.delete();
    }

    public void writeFile(String path, InputStream data) throws ErrorMessageException {
    	try {
            File file = new File(path);
            
            // Deleting and recreating an existing file makes the write replace the old content
            // instead of appending to it.
            if (file.exists()) {
            	file.delete();
            }
            file.createNewFile();            
            
            FileOutputStream fos = new FileOutputStream(file);
            
            // Copies one byte at a time until read returns -1 at end of stream. The input stream
            // is not closed here.
            for (int i = data.read();
                 i >= 0;
                 i = data.read()) {
                fos.write(i);
            }
            
            fos.close();
    	} catch (IOException ioe) {
    		logger.logp(Level.WARNING, CLASS, "writeFile", "Could not write file " + path, ioe);
        	throw new ErrorMessageException("Could not write file",
        			"cm.msg.file.CouldNotWriteFile",
        			new Object[] {path}, ioe);	
    	}
    }

    public void deleteFile(String path) {
    	File file = new File(path);
        deleteFile(file);
    }

    public void deleteFile(File file) {
    	file.delete();
    }

    /**
     * Copies the file byte by byte into data and then closes data too, so the caller's stream
     * cannot be written to after this call.
     */
    public void readFile(String path, OutputStream data) throws ErrorMessageException {
    	try {
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            
            for (int i = fis.read();
                 i >= 0;
                 i = fis.read()) {
                data.write(i);
            }
            
            fis.close();
            data.close();
    	} catch (IOException ioe) {
    		logger.logp(Level.WARNING, CLASS, "readFile", "Could not read file " + path, ioe);
        	throw new ErrorMessageException("Could not read file",
        			"cm.msg.file.CouldNotReadFile",
        			new Object[] {path}, ioe);	
    	}
    }

    private class IsDirectoryFilter implements FileFilter {
        public boolean accept(File file) {
        	return file.isDirectory();
        }
	}

    private class IsNotDirectoryFilter implements FileFilter {
        public boolean accept(File file) {
        	return !file.isDirectory();
        }
	}

    private class FileFilterWrapper implements FileFilter {
        public boolean accept(File file) {
        	// Hands checkFile the name, the parent path and the directory flag of each candidate.
        	return checkFile(file.getName(), file.getParent(), file.isDirectory());
        }
	}

    private class CompoundFilter implements FileFilter {
    	FileFilter filter1;
    	FileFilter filter2;
    	public CompoundFilter(FileFilter filter1, FileFilter filter2) {
    		this.filter1 = filter1;
            this.filter2 = filter2;
        }
        public boolean accept(File file) {
        	// Because && short-circuits, filter2 runs only on entries that filter1 already
        	// accepted.
        	return (filter1.accept(file) && filter2.accept(file));
        }
	}
}
