/*
 * Unit tests for DiskCacheSettings. They cover filename-encoding checks, resolving relative cache
 * paths against the cache base directory or the assigned default base, the copy constructor, and
 * how the derived-files path depends on the files cache. setUp builds absolute paths under the
 * TestBase temp directory, so the absolute and relative cases hold whatever the working directory
 * is.
 */
package com.dorvavia.cm.client;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.util.logging.Logger;

public class DiskCacheSettingsTest extends TestBase {

	protected static Logger LOG = LogUtil.getLog ();

	public File _filesCacheAbsolute;
	public static final File _filesCacheRelative = new File("files");
	public File _derivedCacheAbsolute;
	public static final File _derivedCacheRelative = new File("dervied");
	
	public DiskCacheSettingsTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		// getAbsoluteFile makes sure the fixtures count as absolute even if the temp directory is
		// given as a relative path.
		File tempDir = getTempDir().getAbsoluteFile();
		_filesCacheAbsolute = new File(tempDir, "absolute_files");
		_derivedCacheAbsolute = new File(tempDir, "absolute_derived");
	}
	
	public void testFilenameEncoding () throws Exception {
		DiskCacheSettings settings = new DiskCacheSettings ();
		// The setter parses with valueOf and the getter returns toString, so this round trip holds
		// only while those two agree for ASCII.
		settings.setFilenameEncoding(FilenameEncoding.ASCII.toString());
		assertEquals(FilenameEncoding.ASCII.toString(), settings.getFilenameEncoding());
		
		try {
			// valueOf rejects the unknown name. The setter rethrows an IllegalArgumentException
			// whose message lists the valid values.
			settings.setFilenameEncoding("IllegalFileNameEncoding");
			fail ();
		}
		catch (IllegalArgumentException e) {
			// ok.
		}
	}
	
	public void testCalculateRelativeToBaseDir () throws Exception
	{
		DiskCacheSettings settings = new DiskCacheSettings ();
		File relativeFile = new File ("test");
		// getCanonicalFile resolves "test" against the working directory, which gives the absolute
		// counterpart of relativeFile.
		File absoluteFile = new File ("test").getCanonicalFile ();
		File absoluteBase = new File ("base").getCanonicalFile ();
		
		assertEquals ("null should resolve to null", null, settings.calculateRelativeToBaseDir (null));
		// The default constructor leaves both the cache base and the default base null, so a
		// relative path has nothing to resolve against.
		assertEquals ("Calculted path should be null when base is null", null, settings.calculateRelativeToBaseDir (relativeFile));
		assertEquals ("Absolute path should resolve to itself when base is null", absoluteFile, settings.calculateRelativeToBaseDir (absoluteFile));
		
		settings.setCacheBaseDirectory(absoluteBase);
		
		assertEquals ("null should resolve to null even with base dir", null, settings.calculateRelativeToBaseDir (null));
		// With the base at /w/base, "test" resolves to /w/base/test.
		assertEquals ("Relative path should resolve to absolute when base is set",
					  new File (absoluteBase, relativeFile.getPath()), 
					  settings.calculateRelativeToBaseDir (relativeFile));
		assertEquals ("Absolute path should resolve to itself when base is set", absoluteFile, settings.calculateRelativeToBaseDir (absoluteFile));		
	}

	public void testCopyConstructor () throws Exception
	{
		DiskCacheSettings settings = new DiskCacheSettings (); 
		
		File defaultBase = new File ("def");
		File base = new File ("a");
		File contentCache = new File ("content");
		File filesCache = new File ("files");
		
		settings.setCacheBaseDirectory(base);
		settings.setContentCacheDirectory(contentCache);
		settings.setFilesCacheDirectory(filesCache);
		// The default base is set only through assignDefaultCacheBaseDirectory, which the copy
		// constructor calls separately after copying the other fields.
		settings.assignDefaultCacheBaseDirectory(defaultBase);
		
		DiskCacheSettings copy = new DiskCacheSettings (settings);
		
		assertEquals ("Wrong base directory", settings.getCacheBaseDirectory(), copy.getCacheBaseDirectory());
		assertEquals ("Wrong content directory", settings.getContentCacheDirectory(), copy.getContentCacheDirectory());
		assertEquals ("Wrong files directory", settings.getFilesCacheDirectory(), copy.getFilesCacheDirectory());
		// Passes only because the copy constructor makes that extra
		// assignDefaultCacheBaseDirectory call.
		assertEquals ("Wrong default base directory", settings.getDefaultCacheBaseDirectory(), copy.getDefaultCacheBaseDirectory());
	}

	/**
	 * Tests that the default value returned if not setting the derived caching directory is the expected one.
	 * @throws Exception
	 */
	public void testDefaultDerivedCacheDir()
	    throws Exception
	{
	    DiskCacheSettings settings = new DiskCacheSettings();

	    assertEquals("Unexpeced default dir.", 
	                 DiskCacheSettings.DEFAULT_DERIVED_FILE_CACHE_DIRECTORY,
	                 settings.getDerivedFilesCacheDirectory());
	
        // The setter turns null into DEFAULT_DERIVED_FILE_CACHE_DIRECTORY, so the field is never
        // left null.
        settings.setDerivedFilesCacheDirectory(null);
	    
	    assertEquals("Unexpeced default dir after setting to null.", 
                 DiskCacheSettings.DEFAULT_DERIVED_FILE_CACHE_DIRECTORY,
                 settings.getDerivedFilesCacheDirectory());	    	    
	}
	
	public void testDervivedCacheDisabledWhenFilesCacehDisabled ()
		throws Exception 
	{
		// The default constructor already leaves the files cache null, so the next call just makes
		// that explicit.
		DiskCacheSettings settings = new DiskCacheSettings();

		// Disabling files cache will also disable derived cache.
        settings.setFilesCacheDirectory(null);

        // A relative path is set.
        settings.setDerivedFilesCacheDirectory(_derivedCacheRelative);
	    
	    assertEquals("Saved derived cache dir.", 
                 _derivedCacheRelative,
                 settings.getDerivedFilesCacheDirectory());
	    
	    // A relative derived path is resolved inside the files cache. With no files cache the
	    // result is null, which means disabled.
	    assertNull("Expected disabled derived cache.", 
	               settings.getDerivedFilesCacheDirectoryAbsolute());
	    
	    // Path can be absolute.
	    settings.setDerivedFilesCacheDirectory(_derivedCacheAbsolute);

        assertEquals("Saved derived cache dir.", 
                     _derivedCacheAbsolute,
                     settings.getDerivedFilesCacheDirectory());

        // An absolute derived path is returned as is, without looking at the files cache.
        assertNotNull("Expected enabled derived cache with absolute path.", 
                      settings.getDerivedFilesCacheDirectoryAbsolute());
	}
	
	public void testDerivedCacheAbsoulte ()
		throws Exception
	{
		DiskCacheSettings settings = new DiskCacheSettings ();
		
		settings.setDerivedFilesCacheDirectory(_derivedCacheAbsolute);
	    settings.setFilesCacheDirectory(_filesCacheAbsolute);
		
		assertEquals (_derivedCacheAbsolute, settings.getDerivedFilesCacheDirectory());
		// Absolute derived path with an absolute files cache: returned unchanged.
		assertEquals (_derivedCacheAbsolute, settings.getDerivedFilesCacheDirectoryAbsolute());
		
		settings.setFilesCacheDirectory (_filesCacheRelative);

		assertEquals (_derivedCacheAbsolute, settings.getDerivedFilesCacheDirectory());
		// Switching the files cache to relative (and so unresolvable, since no base is set) still
		// doesn't affect an absolute derived path.
		assertEquals (_derivedCacheAbsolute, settings.getDerivedFilesCacheDirectoryAbsolute());
	}
	
    public void testDerivedCacheRelative()
        throws Exception
    {
        DiskCacheSettings settings = new DiskCacheSettings();

        settings.setFilesCacheDirectory(_filesCacheAbsolute);
        settings.setDerivedFilesCacheDirectory(_derivedCacheRelative);
        
        assertEquals("Saved derived cache dir.", 
                     _derivedCacheRelative,
                     settings.getDerivedFilesCacheDirectory());
        // For example, <tmp>/absolute_files joined with "dervied" gives
        // <tmp>/absolute_files/dervied.
        assertEquals("Expected path relative to files cache.",
                     new File(_filesCacheAbsolute, _derivedCacheRelative.getPath()),
                     settings.getDerivedFilesCacheDirectoryAbsolute());
    }

	public void testGetContentCacheDirectoryAbsoluteReturnsAbsolutePath ()
		throws Exception
	{
		DiskCacheSettings settings = new DiskCacheSettings ();
		
		settings.setCacheBaseDirectory(null);
		settings.setContentCacheDirectory(new File("relative"));
		
		// The method name promises an absolute path, but a relative directory with neither base
		// set resolves to null.
		assertNull ("Expected absolute directory to be null here.", settings.getContentCacheDirectoryAbsolute());
	}

	public void testGetFilesCacheDirectoryAbsoluteReturnsAbsolutePath ()
		throws Exception
	{
		DiskCacheSettings settings = new DiskCacheSettings ();
		
		settings.setCacheBaseDirectory(null);
		settings.setFilesCacheDirectory(new File("relative"));
		
		assertNull ("Expected absolute directory to be null here.", settings.getFilesCacheDirectoryAbsolute());
	}
	
	public void testDefaultOverrides ()
		throws Exception
	{
		DiskCacheSettings settings = new DiskCacheSettings ();
		
		// On a path-separator basis, "content" joined to the default base "/tmp" gives
		// "/tmp/content".
		settings.assignDefaultCacheBaseDirectory(new File ("/tmp"));
		settings.setContentCacheDirectory(new File ("content"));
		
		assertEquals ("Expected default cache base dir to be used when no cache base dir is set", new File ("/tmp/content"), settings.getContentCacheDirectoryAbsolute());
		
		settings.setCacheBaseDirectory(new File ("/var/cache"));
		
		// Once a cache base is set, it takes priority over the default base: "/var/cache" plus
		// "content" gives "/var/cache/content".
		assertEquals ("Expected cache base dir to override default cache base dir", new File ("/var/cache/content"), settings.getContentCacheDirectoryAbsolute());
	}


}
