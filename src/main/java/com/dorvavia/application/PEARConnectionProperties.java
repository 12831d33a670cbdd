/*
 * Decides where connection properties are read from and holds the resulting ConnectionProperties.
 * The constructor tries three sources in turn: a configured "url" (with an optional "backupPath"),
 * then a connection.properties file in the application's config directory, then the path
 * "config/connection.properties". The static method instead loads properties from a fixed
 * web-application resource through a ServletContext and builds a new ConnectionProperties from
 * them on each call.
 */
package com.dorvavia.application;

import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class PEARConnectionProperties {
    private static final Logger LOG = LogUtil.getLog();
    final ConnectionProperties _connectionProperties;

    /**
     * Create connection properties. This is how the process looks like:
     * 1) If a URL is set in the configuration, use it.
     * 2) If no URL is set, check if a connection.properties file exists
     *          in the config directory, if so, use it.
     * 3) If no such file exists, look for a default connection properties file
     */
    public PEARConnectionProperties(ConfigRead config) throws ConnectionPropertiesParseException, IOException,
            MalformedURLException {
        // The second argument is false, and the code then treats a null result as "no URL
        // configured" and falls through to the file lookup.
        String propertiesUrlStr = config.getString("url", false);
        if (propertiesUrlStr != null) {
            // A malformed URL string throws MalformedURLException here, before anything is
            // assigned.
            URL url = new URL(propertiesUrlStr);
            String propertiesBackupPath = config.getString("backupPath", false);
            // The backup path is passed on only when it is configured; otherwise the
            // single-argument URL constructor is used.
            _connectionProperties = propertiesBackupPath != null ?
                new ConnectionProperties(url, propertiesBackupPath)
                    : new ConnectionProperties(url);
        } else {
            File connectionPropertiesFile =
                new File(ApplicationFactory.getConfigDirectory(), "connection.properties");

            // Only the file's existence is checked here; read or parse errors come from the
            // ConnectionProperties constructor.
            if (connectionPropertiesFile.exists()) {
                _connectionProperties =
                    new ConnectionProperties(connectionPropertiesFile.toURL());
            } else {
                // Last fallback, used when neither a URL nor a file in the config directory
                // exists; the plain path string goes to a separate constructor.
                _connectionProperties =
                    new ConnectionProperties("config/connection.properties");
            }
        }
    }

    public ConnectionProperties getConnectionProperties() {
        return _connectionProperties;
    }

    public static String DEFAULT_CONNECTION_PROPERTIES_RESOURCE =
            "/WEB-INF/config/connection.properties";

    public static ConnectionProperties getConnectionProperties(ServletContext sc)
            throws ConnectionPropertiesException, IOException {
        InputStream is = null;

        try {
            Properties props = new Properties();

            is = sc.getResourceAsStream(DEFAULT_CONNECTION_PROPERTIES_RESOURCE);

            // getResourceAsStream returns null for a missing resource, so that case becomes an
            // IOException with a readable message instead of failing later in load.
            if (null == is) {
                throw new IOException("Could not read resource '" +
                        DEFAULT_CONNECTION_PROPERTIES_RESOURCE +
                        "' from servlet context, does not exist.");
            }

            props.load(is);

            ConnectionProperties connectionProperties =
                    new ConnectionProperties(props);

            LOG.info("Got connection properties from servlet context resource " +
                   "at '" + DEFAULT_CONNECTION_PROPERTIES_RESOURCE + "'.");

            return connectionProperties;
        } finally {
            // Runs on every exit path, including the missing-resource case where the stream is
            // null.
            StreamUtil.close(is);
        }
    }

}
