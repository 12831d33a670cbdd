/*
 * Adapts a java.util.Properties object to the configuration getters, so every typed lookup in the
 * base class reads from it.
 */
package com.dorvavia.statistics;

import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * GenericConfiguration implementation that reads from a {@link java.util.Properties} object.
 */
public class PropertiesConfiguration extends GenericConfigurationBase implements AnalyzerConfiguration
{
    protected static final String CLASS = PropertiesConfiguration.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    private Properties theConfig;

    public PropertiesConfiguration(Properties config) {
        theConfig = config;
    }

    public String getProperty(String name) {
        String value = null;
        // containsKey checks only the table itself. Values from a Properties default chain are
        // therefore not seen, and those keys give null.
        if (theConfig.containsKey(name)) {
            value = theConfig.getProperty(name);
        }
        return value;
    }

    public Enumeration getPropertyNames() {
        // keys() likewise lists only the keys stored directly in the table.
        return theConfig.keys();
    }
}
