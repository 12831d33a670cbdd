/*
 * Tests BackedupConnectionProperties against a real file and a temporary backup directory. setUp
 * writes test.properties holding key1=value1 and builds a file URL for it. It also points
 * java.io.tmpdir at the test directory so default and relative backups land there, and tearDown
 * restores the old value. The tests cover reading, copying, the relative directory rule, null
 * arguments, falling back to the backup after the source is deleted, re-reading after the backup
 * is deleted, and classpath lookup.
 */
package com.dorvavia.application;

import com.dorvavia.junit.SingleThreadModel;
import com.dorvavia.test.common.TestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

public class BackedupConnectionPropertiesTest extends TestBase implements SingleThreadModel {

    private URL url;
    private String backupDirName;
    private String absoluteBackupDirName;
    /* This is the underlying property file, not the backup file or the cache */
    private File testPropfile;
    /**
     * Restored in tearDown because setUp changes a JVM-wide property.
     */
    private String savedSystemTempDir;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        Properties testProps = new Properties();

        testProps.put("key1", "value1");

        File dir = getTempDir();

        this.testPropfile =  new File(dir, "test.properties");

        FileOutputStream out = new FileOutputStream(testPropfile);

        testProps.store(out, "Test config for testting backed up " +
        "connection properties");

        out.close();

        /* Windows paths start with a drive letter, so they need one slash less */
        this.url = new URL(
                "file:/" +
                (System.getProperty("os.name").toLowerCase().startsWith("win") ?
                        "" : "/") +
                testPropfile.getAbsolutePath());

        this.backupDirName = "testpropbackupdir";
        // Absolute path to the same directory that backupDirName resolves to once java.io.tmpdir
        // points at dir.
        absoluteBackupDirName = dir.getAbsolutePath() + "/testpropbackupdir";

        this.savedSystemTempDir = System.getProperty("java.io.tmpdir");

        /* Redirect the system temporary directory to the test directory
         */
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath() );
    }

    @Override
    protected void tearDown() throws Exception {
        System.setProperty("java.io.tmpdir", this.savedSystemTempDir);

        super.tearDown();
    }

    /**
     * Uses the one-argument form, so the backup goes straight into the redirected temporary
     * directory.
     */
    public void testSimpleFSGetProperties_defaultStore() throws Exception {
        Properties props = BackedupConnectionProperties.retrieveAndBackup(url);
        assertNotNull("Did not get any props", props);
        assertEquals("The expected prop did not exist", "value1", props.getProperty("key1") );
    }

    public void testSimpleFSGetProperties() throws Exception {
        Properties props = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);
        assertNotNull("Did not get any props", props);
        assertEquals("The expected prop did not exist", "value1", props.getProperty("key1") );
    }

    /**
     * Changing the returned object must not affect the next call, since each call builds new
     * Properties.
     */
    public void testPropsReturnedIsCopy() throws Exception {
        Properties props = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);
        assertNotNull("Did not get any props", props);
        assertNull("Nonexisting DID exist!", props.getProperty("nonexisting"));

        props.put("newpropkey", "newvalue");

        Properties p2 = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);

        assertNull("Returned props not copy, and side effected", p2.getProperty("newpropkey"));
    }

    /**
     * Checks that the relative name does not already exist in the working directory, then reads
     * with it; the backup resolves under the redirected tmpdir instead.
     */
    public void testRelativeCacheStoreEndsUpInTmp() throws Exception {
        File file =  new File(backupDirName);

        assertFalse("File was created in wrong place", file.exists());

        assertNotNull("Did not get any props", BackedupConnectionProperties.retrieveAndBackup(url, backupDirName));
    }

    /**
     * A null URL, like a null backup directory in the next test, must be rejected with
     * IllegalArgumentException.
     */
    public void testUrlNull() throws Exception {
        try {
            BackedupConnectionProperties.retrieveAndBackup(null, backupDirName);
            fail("Should not be able to have null as URL");
        } catch (IllegalArgumentException e) {
            // OK.
        }
    }

    public void testCacheFileNull() throws Exception {
        try {
            BackedupConnectionProperties.retrieveAndBackup(url, null);
            fail("Should not be able to have null as cacheFile");
        } catch (IllegalArgumentException e) {
            // OK.
        }
    }

    /**
     * A second read succeeds while a backup from the first already exists, and still yields the
     * single entry.
     */
    public void testTwoSimilarCreate() throws Exception {
        Properties p = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);
        assertTrue(p.entrySet().size()==1);
        Properties p2 = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);
        assertTrue(p2.entrySet().size()==1);
    }

    /**
     * The first read writes the backup; once the source file is deleted, the second read must come
     * from that backup with the same single entry.
     */
    public void testFirstSucceedSecondFromCache() throws Exception {
        Properties p = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);
        assertTrue(p.entrySet().size()==1);

        // Now remove the test props file
        assertTrue("Could not remove file", testPropfile.delete());

        Properties p2 = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);

        assertEquals(1, p2.entrySet().size());
    }

    /**
     * Deleting every backup file between calls must not matter while the source file is still
     * readable.
     */
    public void testRemoveBackupFileThenGet() throws Exception {
        BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);

        File f = new File(absoluteBackupDirName);
        assertTrue("Props was not stored", f.exists());

        File[] fileList = f.listFiles();

        for (int i = 0; i < fileList.length; i++) {
            assertTrue("Could not remove", fileList[i].delete());
        }

        Properties props = BackedupConnectionProperties.retrieveAndBackup(url, absoluteBackupDirName);
        assertNotNull(props);
        assertEquals("The expected prop did not exist", "value1", props.getProperty("key1") );
    }

    /**
     * Needs a testclasspath.properties resource on the test classpath containing a=b.
     */
    public void testGetClassPathProps() throws Exception {
        Properties p = BackedupConnectionProperties.retrieveFromClasspath("testclasspath.properties" );
        assertNotNull("Did not get any", p );
        assertEquals("", "b", p.getProperty("a"));
    }

    /**
     * A missing resource gives an IOException, not a null result.
     */
    public void testNoResource() throws Exception {
        try {
            BackedupConnectionProperties.retrieveFromClasspath("thisshoulddefinetlynotbeintheclasspathifsoIwillbeverydisappointed");
            fail("Should throw stuff here");
        } catch (IOException e) {
            // OK.
        }
    }

    /**
     * A null resource name is rejected with IllegalArgumentException.
     */
    public void testNullResource() throws Exception {
        try {
            BackedupConnectionProperties.retrieveFromClasspath(null);
            fail("Should throw stuff here");
        } catch (IllegalArgumentException e) {
            // OK.
        }
    }
}
