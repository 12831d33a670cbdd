/*
 * Builds a PropertiesConfiguration either from given properties or by reading a properties file.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.PropertiesConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * An analyzer configuration from properties or a properties file.
 */
public class PropertiesAnalyzerConfiguration extends PropertiesConfiguration {
    static final long serialVersionUID = 6125012278903815873L;

    public PropertiesAnalyzerConfiguration(Properties properties) {
        super(properties);
    }

    public PropertiesAnalyzerConfiguration(File file) throws IOException {
        super(load(file));
    }

    /**
     * Reads the file with Properties.load, which decodes ISO 8859-1. The stream is closed in
     * finally even when reading fails, and a missing file or a read error reaches the caller as
     * IOException.
     */
    protected static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
