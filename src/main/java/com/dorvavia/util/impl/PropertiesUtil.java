package com.dorvavia.util.impl;

import com.dorvavia.util.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.ejb.CreateException;

/**
 * Handles the loading of a Properties file.
 * Caches the Properties in GlobalData.
 */

public class PropertiesUtil
{
    public static final String DORVAVIA_COMMON = "dorvavia-common";

    /**
       The name of the properties file to be used as a key in GlobalData.
     */
    public final String propertiesName;

    /**
       The shared GlobalData instance in which the properties are cached.
     */
    protected final GlobalData globalData;

    /**
       @param propertiesName the basename of the properties file.
       First we try to get the filename from the system property with the
       name <code>propertiesName</code>, then we try with
       the system property <code>dorvavia-common</code>,
       then with the same in the globaldata.
     */
    public PropertiesUtil(String propertiesName) {
        this.propertiesName = propertiesName;
        globalData = GlobalData.getInstance();
    }

    /**
       Returns the cached properties, loading them if they are absent
       or forceReload is set.
       Uses lockAndGet() ...unlock().
     */

    public Properties getProperties(boolean forceReload)
        throws CreateException {
        String key = propertiesName;
        Properties properties = null;
        try {
            // This is the same lock pattern as FactoryUtil.getObject. The finally block releases
            // the key even when loading throws.
            properties = (Properties) globalData.lockAndGet(key);
            if(properties == null || forceReload) {
                // (no need for a sync'd block: we hold the lock on the key);
                // prepare for rebuild
                properties = loadProperties();
                globalData.put(key, properties); // store under the key
            }
        } finally {
            globalData.unlock(key);
        }
        return properties;
    }

    public Properties loadProperties() throws CreateException {
        Properties properties = new Properties();
        try {
            InputStream propStream = getPropertiesStream();
            // Any IOException, including a missing file from getPropertiesStream, becomes a
            // CreateException without the original cause.
            properties.load(propStream);
            return properties;
        } catch (IOException e) {
            throw new CreateException("couldn't load the properties");
        }
    }

    /**
     * A system property named propertiesName gives the file path directly. Otherwise
     * dorvavia-common is read from system properties, then from GlobalData, and propertiesName is
     * looked up in that folder.
     */
    protected InputStream getPropertiesStream() throws CreateException, IOException {
        File propFile = null;
        // first try to find out if the propertiesName itself is the propfile
        String propFileName = System.getProperty(propertiesName);
        if (propFileName != null) {
            propFile = new File(propFileName);
        } else {
            String dorvaviaPropDir = System.getProperty(DORVAVIA_COMMON);
            if (dorvaviaPropDir == null) {
                dorvaviaPropDir = (String)globalData.get(DORVAVIA_COMMON);
            }

            if (dorvaviaPropDir == null) {
                throw new CreateException("neither the system property " +
                                          "'" + DORVAVIA_COMMON + "' or the " +
                                          "backwards compatible " +
                                          "'" + propertiesName + "' " +
                                          "was found");
            }

            File propDir =  new File(dorvaviaPropDir);
            // A value naming a file uses that file's folder. If it has no parent, getParentFile
            // returns null, and File(null, name) resolves relative to the working directory.
            if (!propDir.isDirectory()) {
                // dorvaviaPropDir is not a directory, should be the propertiesFile itself
                propDir = propDir.getParentFile();
            }
            propFile = new File(propDir, propertiesName);
        }
        propFileName = propFile.getAbsolutePath();
        return new FileInputStream(propFile);
    }
}
