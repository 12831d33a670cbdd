/*
 * Adapts a ConfigRead to the AnalyzerConfiguration contract. Property lookups and name listings
 * are answered straight from the wrapped configuration, and nothing is cached.
 */
package com.dorvavia.statistics.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.GenericConfigurationBase;
import com.dorvavia.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.logging.Logger;

/**
 * An adapter AnalyzerConfiguration that accepts a ConfigRead.
 *
 */
public class ConfigReadConfiguration extends GenericConfigurationBase implements AnalyzerConfiguration
{
    protected static final String CLASS = ConfigReadConfiguration.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * This is read on every call, and nothing is copied from it at construction.
     */
    private ConfigRead theConfig;

    public ConfigReadConfiguration(ConfigRead config)
    {
        theConfig = config;
    }

    @Override
    public String getProperty(String name)
    {
        // Names that are not set yield null, because getString is reached only after isSet
        // confirms the name.
        String value = null;
        if (theConfig.isSet(name))
            value = theConfig.getString(name);
        return value;
    }

    @Override
    public Enumeration getPropertyNames()
    {
        // Wraps the iterator of all names so that callers get the older Enumeration interface.
        return new IteratorEnumeration(theConfig.getAllNames().iterator());
    }

}
