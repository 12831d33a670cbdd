/*
 * Serializable, unchangeable description of one file or directory entry: directory, name, optional
 * MIME type, directory flag, modification time and size. The shorter constructor passes a null
 * MIME type. The two copy constructors read through the getters, so copying a directory entry
 * yields a null MIME type and size 0 rather than the stored fields.
 */
package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

@PublicApi
public class ContentFileInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    
    private final String dir;
    private final String name;
    private final String mimeType;
    private final boolean isDirectory;
    private final long lastModified;
    private final long size;

    public ContentFileInfo(String dir, String name,
		    boolean isDirectory, long lastModified,
		    long size)
    {
        this(dir, name, null, isDirectory, lastModified, size);
    }
    
    public ContentFileInfo(String dir, String name, String mimeType,
		    boolean isDirectory, long lastModified,
		    long size)
    {
        this.dir = dir;
        this.name = name;
        this.mimeType = mimeType;
        this.isDirectory = isDirectory;
        this.lastModified = lastModified;
        this.size = size;
    }
    
    public ContentFileInfo(ContentFileInfo other) {
    	this(other.getDirectory(), other.getName(), other.getMimeType(), other.isDirectory(), other.getLastModified(), other.getSize());
    }
    
    /**
     * Replaces only the MIME type; the other five values come from the getters of other.
     */
    public ContentFileInfo(ContentFileInfo other, String mimeType)
    {
    	this(other.getDirectory(), other.getName(), mimeType, other.isDirectory(), other.getLastModified(), other.getSize());
    }
     
    public String getDirectory()
    {
        return dir;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Joins with '/' only when dir is non-null and non-empty: dir "docs" and name "a.txt" give
     * "docs/a.txt", while a null or "" dir gives just "a.txt". A trailing slash in dir is not
     * stripped.
     */
    public String getPath() {
	    if (dir != null && !dir.equals(""))
	        return dir + '/' + name;
	    else
	        return name;
    }
    
    public boolean isDirectory()
    {
    	return isDirectory;
    }

    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Directories report 0 whatever size was passed in.
     */
    public long getSize()
    {
        return isDirectory ? 0 : size;
    }
    
    /**
     * Directories report null, so a MIME type given to a directory entry is never returned.
     */
    public String getMimeType()
    {    	
    	return isDirectory ? null : mimeType;
    }
    
    public String toString()
    {
        return "<directory = '" + getDirectory() + "', " +
            "name = '" + getName() + "', " +
            "mime = '" + getMimeType() + "', " +
            "isDirectory = '" + isDirectory() + "', " +
            "lastModified = '" + getLastModified() + "', " +
            "size = '" + getSize() + "'>";
    }
}
