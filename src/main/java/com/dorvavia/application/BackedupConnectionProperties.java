/*
 * Loads connection properties from either a classpath resource or a URL, keeping a local file copy
 * of the URL's contents to fall back on. The backup file lives in a backup directory, resolved
 * against java.io.tmpdir when relative, and its name is the URL text made file-name safe. A
 * successful URL read rewrites that backup, while a failed read loads the backup instead. If
 * neither source can be read an IOException is thrown; a failure to write the backup is only
 * logged. Each call builds a fresh Properties object, and the class holds no state besides its
 * logger and header constant.
 */
package com.dorvavia.application;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackedupConnectionProperties {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Comment line written at the top of each backup file.
     */
    private static final String PROP_CACHE_HEADER = "Cached connection properties";

    /**
     * Retrieves properties from the classpath.
     *
     * @param resourceName The resource name in the classpath to retrieve properties from.
     * @return The parsed properties.
     */
    public static Properties retrieveFromClasspath(String resourceName)
            throws IOException, IllegalArgumentException {

        ConfigUtil.checkNotNullParam(resourceName, "resourceName");

        // Tries the system class loader first; the context class loader is only consulted when
        // that finds nothing.
        InputStream in = ClassLoader.getSystemResourceAsStream(resourceName);

        if (in == null) {
        	// Try to get it from Thread Context Class Loader instead
        	in = Thread.currentThread().getContextClassLoader().
    		getResourceAsStream(resourceName);
        }

        // A resource missing from both loaders is reported as an IOException rather than a null
        // result.
        if (in == null) {
            throw new IOException("The resource '" + resourceName + "' was not found in classpath.");
        }

        Properties properties = new Properties();
        try {
            properties.load(in);
        } finally {
            // The stream is closed even when parsing fails.
            StreamUtil.close(in);
        }

        return properties;
    }

    /**
     * Retrieves properties from the specified URL and backs up retrieved properties
     * in the system temporary directory.
     * @param propertiesUrl the URL to the properties to retrieve.
     * @return the parsed properties.
     * @throws IOException on a retrieval error.
     * @throws IllegalArgumentException on illegal arguments.
     */
    public static Properties retrieveAndBackup(URL propertiesUrl) throws IOException, IllegalArgumentException {
        // Backups go straight into the system temporary directory.
        return retrieveAndBackup(propertiesUrl, System.getProperty("java.io.tmpdir"));
    }

    public static Properties retrieveAndBackup(URL propertiesUrl, String backupDir) throws IOException, IllegalArgumentException {

        /*
         * Fix and validate the parameters a bit.
         */
        ConfigUtil.checkNotNullParam(propertiesUrl, "propertiesUrlStr");
        ConfigUtil.checkNotNullParam(backupDir, "backupDir");

        // For example, URL file:/tmp/a.properties with backup directory cache gives
        // tmpdir/cache/file__tmp_a.properties.
        File backupFile = fixBackupFile(propertiesUrl, backupDir);

        return retrieveAndStore(propertiesUrl, backupFile);
    }

    private static File fixBackupFile(URL url, String backupDir) {
        File backupDirFile = new File(backupDir);

        /* If backupDir is not absolute, make it relative to the system's temporary directory */
        if (!(backupDirFile.isAbsolute())) {
            // A relative backup directory is placed under java.io.tmpdir as read at call time, so
            // changing that property redirects it.
            String tmpDir = System.getProperty("java.io.tmpdir");
            backupDirFile = new File(tmpDir, backupDir);
        }

        String backupFileName = cleanUrl(url.toString());

        LOG.finest("Connection properties backup file: " + backupFileName);

        return new File(backupDirFile, backupFileName);
    }

    /**
     * Replaces path separators and other characters unsafe in file names with underscores. The
     * patterns are regular expressions, which is why backslash and question mark are escaped.
     */
    private static String cleanUrl(String s) {
        String newStr = s.replaceAll(":", "_");
        newStr = newStr.replaceAll("/", "_");
        newStr = newStr.replaceAll("\\\\", "_");
        newStr = newStr.replaceAll("#", "_");
        newStr = newStr.replaceAll("\\?", "_");
        newStr = newStr.replaceAll("=", "_");
        newStr = newStr.replaceAll("~", "_");

        return newStr;
    }

    private static Properties retrieveAndStore(URL propertiesUrl, File backupFile) throws IOException {
        Properties properties = new Properties();
        InputStream in = null;
        boolean retrievedFromCache = false;

        try {
            in = propertiesUrl.openStream();
            properties.load(in);

            // The backup directory is created only after a successful read, so storeProperties can
            // write into it.
            File parentDir = backupFile.getParentFile();

            if (parentDir != null) {
                parentDir.mkdirs();
            }

            LOG.info("Got connection properties from '" + propertiesUrl + "'.");
        } catch (IOException e) {
            // Any IOException from opening or parsing the URL triggers the backup fallback.
            InputStream backupInputStream = null;

            /*
             * Could not read from properties URL, re-read from backup.
             */
            try {
                backupInputStream = new FileInputStream(backupFile);
                properties.load(backupInputStream);
                LOG.warning("Could not get connection properties from '" + propertiesUrl + "', read backup from file '" + backupFile + "'.");
            } catch (IOException ioe) {
                String msg = "Could not get connection properties from '" + propertiesUrl + "', nor from backup '" + backupFile + "'.";
                LOG.severe(msg);
                // Neither source worked, so the caller gets an IOException naming both the URL and
                // the backup file.
                throw new IOException(msg);
            } finally {
                StreamUtil.close(backupInputStream);
            }

            // Marks the result as coming from the backup so it is not written back over itself.
            retrievedFromCache = true;
        } finally {
            StreamUtil.close(in);
        }

        // Only a fresh read from the URL refreshes the backup.
        if (!retrievedFromCache) {
            storeProperties(properties, backupFile);
        }

        return properties;
    }

    /**
     * Write failures, including a SecurityException, are logged and not thrown, so a successful
     * URL read still returns its properties.
     */
    private static void storeProperties(Properties properties,
            File backupFile) {

        FileOutputStream out = null;

        try {
            backupFile.createNewFile();

            out = new FileOutputStream(backupFile);
            properties.store(out, PROP_CACHE_HEADER);

            LOG.info("Saved connection properties back up in '" +
                    backupFile.getAbsolutePath() + "'.");
        } catch (IOException e) {
            LOG.log(Level.SEVERE,
                    "Could not store the connection properties in " +
                    "backup file '" + backupFile  + "'.", e);
        } catch (SecurityException e) {
            LOG.log(Level.SEVERE,
                    "Could not store the connection properties in " +
                    "backup file '" + backupFile  + "'.", e);
        } finally {
            StreamUtil.close(out);
        }
    }


}
