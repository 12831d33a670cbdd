package com.dorvavia.cm.client;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.util.Arrays;

/**
 * A class to wrap around the different settings for the different disk caches we have. 
 */
@PublicApi
public class DiskCacheSettings 
{

	/**
	 * With these null defaults the no-argument constructor leaves the content and files caches
	 * disabled until a directory and a base are given.
	 */
	public static final File DEFAULT_CONTENT_CACHE_DIRECTORY = null;
	public static final File DEFAULT_FILES_CACHE_DIRECTORY = null;
	public static final File DEFAULT_CACHE_BASE_DIRECTORY = null;

	/*
	 *  Relative to filescache it seems with negative impact when disabling the
	 *  filescache.
	 */
	public static final File DEFAULT_DERIVED_FILE_CACHE_DIRECTORY = new File("derivedfiles");

	/**
	 * This must be a FilenameEncoding constant name, since the constructors parse it with valueOf.
	 */
	public static final String DEFAULT_FILENAME_ENCODING = FilenameEncoding.NONE.toString();

	private File cacheBaseDirectory;
	private File defaultCacheBaseDirectory;
	private File contentCacheDirectory;
	private File filesCacheDirectory;
	private File derivedFilesCacheDirectory;

	private FilenameEncoding filenameEncoding;

	public DiskCacheSettings() {
		this(DEFAULT_CONTENT_CACHE_DIRECTORY, DEFAULT_FILES_CACHE_DIRECTORY);
	}

	public DiskCacheSettings(File contentCacheDirectory, File filesCacheDirectory) {
		this(contentCacheDirectory, filesCacheDirectory, DEFAULT_CACHE_BASE_DIRECTORY);
	}

    /**
     * Sets all attributes to the corresponding parameter. Note that the defaultCacheBaseDirectory
     * attribute will necessarily not be initialized.
     */
    public DiskCacheSettings(File contentCacheDirectory,
                             File filesCacheDirectory,
                             File cacheBaseDirectory)
    {
        this(contentCacheDirectory,
             filesCacheDirectory,
             cacheBaseDirectory,
             DEFAULT_DERIVED_FILE_CACHE_DIRECTORY);
    }


    /**
     * Sets all attributes to the corresponding parameter. Note that the defaultCacheBaseDirectory
     * attribute will necessarily not be initialized.
     */
    public DiskCacheSettings(File contentCacheDirectory,
                             File filesCacheDirectory,
                             File cacheBaseDirectory,
                             File derivedFilesCacheDirectory) {
        this(contentCacheDirectory,
             filesCacheDirectory,
             cacheBaseDirectory,
             derivedFilesCacheDirectory,
             DEFAULT_FILENAME_ENCODING);
    }

	  
	/**
	 * Sets all attributes to the corresponding parameter. Note that the defaultCacheBaseDirectory
	 * attribute will necessarily not be initialized.
	 */
	public DiskCacheSettings(File contentCacheDirectory, 
			                 File filesCacheDirectory, 
			                 File cacheBaseDirectory,
			                 File derivedFilesCacheDirectory,
			                 String filenameEncoding)
	{
	    this.contentCacheDirectory = contentCacheDirectory;
		this.filesCacheDirectory = filesCacheDirectory;
		this.cacheBaseDirectory = cacheBaseDirectory;
        setDerivedFilesCacheDirectory(derivedFilesCacheDirectory);        
		setFilenameEncoding(filenameEncoding);
	}

	/**
	 * Copies everything from another DiskCacheSettings instance, _except_ for the default
	 * cache base directory. That value is instead explicitly set with a call to assignDefaultCacheBaseDirectory.
	 */
	public DiskCacheSettings (DiskCacheSettings diskCacheSettings) throws NullPointerException
	{
		// The encoding is passed as its name and parsed again. A null argument fails here with
		// NullPointerException.
		this (diskCacheSettings.contentCacheDirectory, 
			  diskCacheSettings.filesCacheDirectory, 
			  diskCacheSettings.cacheBaseDirectory,
			  diskCacheSettings.derivedFilesCacheDirectory,
			  diskCacheSettings.getFilenameEncoding());
		// The default base is not a constructor parameter, so it has to be copied here after
		// delegation.
		assignDefaultCacheBaseDirectory(diskCacheSettings.defaultCacheBaseDirectory);
	}

	
	public File getContentCacheDirectory() {
		return contentCacheDirectory;
	}

	/**
	 * @return The content caching directory calculated relative to any cache base directories
	 */
	public File getContentCacheDirectoryAbsolute()
	{
		return calculateRelativeToBaseDir (contentCacheDirectory);
	}

	public void setContentCacheDirectory(File contentCacheDirectory) {
		this.contentCacheDirectory = contentCacheDirectory;
	}

	public File getFilesCacheDirectory() {
		return filesCacheDirectory;
	}

	/**
	 * @return The files caching directory calculated relative to any cache base directories
	 */
	public File getFilesCacheDirectoryAbsolute()
	{
		return calculateRelativeToBaseDir (filesCacheDirectory);
	}

	
	public void setFilesCacheDirectory(File filesCacheDirectory) {
		this.filesCacheDirectory = filesCacheDirectory;
	}
	
	public File getDerivedFilesCacheDirectory() {
        return derivedFilesCacheDirectory;
    }

	/**
	 *  Returns an absolute path to a directory used as a derived cache directory 
	 *  or null if the derived files cache is disabled.
	 */
    public File getDerivedFilesCacheDirectoryAbsolute() {
        // An absolute derived directory is returned as is, even when the files cache is disabled.
        // Only a relative one depends on the files cache.
        if (derivedFilesCacheDirectory.isAbsolute())
        {
            return derivedFilesCacheDirectory;
        }
        else 
        {
            File filesCacheDir = getFilesCacheDirectoryAbsolute();
            
            if (null == filesCacheDir)
            {
                // Derived file cache not enabled when files cache is disabled.
                return null;
            }
            else 
            {
                // For example, files dir "files" under base "/var/cache" with the default derived
                // dir gives "/var/cache/files/derivedfiles".
                return new File(filesCacheDir, derivedFilesCacheDirectory.getPath());
            }
            
        }
    }

    public void setDerivedFilesCacheDirectory(File derivedFilesCacheDirectory) {
        
        // A null argument falls back to the relative default "derivedfiles", so this field is
        // never null after construction and getDerivedFilesCacheDirectoryAbsolute can call
        // isAbsolute on it without a check.
        this.derivedFilesCacheDirectory = (derivedFilesCacheDirectory == null ? 
            DEFAULT_DERIVED_FILE_CACHE_DIRECTORY : 
                    derivedFilesCacheDirectory);        
    }
    
	public File getCacheBaseDirectory() {
		return cacheBaseDirectory;
	}

	public void setCacheBaseDirectory(File cacheBaseDirectory) {
		this.cacheBaseDirectory = cacheBaseDirectory;
	}


	/**
	 * @return The value as set by assignDefaultCacheBaseDirectory
	 */
	public File getDefaultCacheBaseDirectory() {
		return defaultCacheBaseDirectory;
	}

	/*
	 * If defaultCacheBaseDirectory != null, then it is treated as the directory to which all relative cache paths
	 * will be calculated against when no cache base directory is set.
	 */
	public void assignDefaultCacheBaseDirectory(File defaultCacheBaseDirectory) {
		this.defaultCacheBaseDirectory = defaultCacheBaseDirectory;
	}
	
	public String getFilenameEncoding() {
		// Never null, because every constructor goes through setFilenameEncoding, which either
		// assigns or throws.
		return filenameEncoding.toString();
	}
	
	public void setFilenameEncoding(String filenameEncoding) {
		try {
			// Enum.valueOf is case-sensitive. A null name throws NullPointerException, which the
			// catch below does not intercept.
			this.filenameEncoding = FilenameEncoding.valueOf(filenameEncoding);
		}
		catch (IllegalArgumentException e){
			throw new IllegalArgumentException("Illegal filename encoding: '"
					+ filenameEncoding + "', valid values are: "
					+ Arrays.asList(FilenameEncoding.values()) + ".");
		}
	}
	
	/**
	 * Calculate a disk cache path relative to a base path.
	 * @param dir The directory path to be the absolute to base directory
	 * @return An absolute path to the dir directory, relative to the cacheBaseDirectory or defaultCacheBaseDirectory, or null
	 */
	File calculateRelativeToBaseDir (File dir)
	{
		// Resolution order is null, then absolute, then cacheBaseDirectory, then
		// defaultCacheBaseDirectory. For example, base "/var/cache" and dir "content" give
		// "/var/cache/content". A relative dir with neither base set gives null, which callers and
		// toString treat as a disabled cache.
		if (null == dir)
		{
			return null;
		}
		
		if (dir.isAbsolute())
		{
			return dir;
		}

		if (null == cacheBaseDirectory)
		{
			if (defaultCacheBaseDirectory == null)
			{
				return null;
			} 
			else
			{
				return new File(defaultCacheBaseDirectory, dir.getPath());
			}
		}
		else 
		{
			return new File(cacheBaseDirectory, dir.getPath());
		}
	}

	@Override
	public String toString() 
	{
		File contentDir = getContentCacheDirectoryAbsolute();
		File filesDir = getFilesCacheDirectoryAbsolute();
        File derivedDir = getDerivedFilesCacheDirectoryAbsolute();
		// Only an explicit base is printed. defaultCacheBaseDirectory is left out, though it still
		// affects the resolved paths shown.
		String baseCacheDir = cacheBaseDirectory != null ? 
				", cacheBaseDirectory=" + cacheBaseDirectory :
					"";
		String contentCacheDir = "contentCacheDirectory='" + contentCacheDirectory + "' " +
								"(" + (null == contentDir ? "content disk cache disabled" : "content cache dir is '" + contentDir.getAbsolutePath() + "'") + ")";
		String filesCacheDir = "filesCacheDirectory='" + filesCacheDirectory + "' " +
								"(" + (null == filesDir ? "files disk cache disabled" : "file cache dir is '" + filesDir.getAbsolutePath() + "'") + ")";
        String derivedCacheDir = "derivedCacheDirectory='" + derivedFilesCacheDirectory + "' " +
                                 "(" + (null == derivedDir ? "derived files disk cache disabled" : "derived file cache dir is '" + derivedDir.getAbsolutePath() + "'") + ")";		
		return "<" + contentCacheDir + ", " + filesCacheDir + ", " + derivedCacheDir + baseCacheDir + ", filenameEncoding="
				+ filenameEncoding + ">";
	}
}
