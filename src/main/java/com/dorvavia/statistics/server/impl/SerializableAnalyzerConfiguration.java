/*
 * Snapshots another analyzer configuration into its own Properties, so later changes to the source
 * are not seen.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.GenericConfigurationBase;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A copy of an analyzer configuration that can be sent to a remote manager.
 */
public class SerializableAnalyzerConfiguration extends GenericConfigurationBase
    implements AnalyzerConfiguration
{
    static final long serialVersionUID = -8209157306543541219L;

    protected Properties properties = new Properties();

    public SerializableAnalyzerConfiguration(AnalyzerConfiguration config) {
        // Names become text through String.valueOf. Names whose value is null are skipped, because
        // Properties cannot hold a null value, so the copy may list fewer names than the source.
        for (Enumeration e = config.getPropertyNames(); e.hasMoreElements();) {
            String name = String.valueOf(e.nextElement());
            String value = config.getProperty(name);
            if (value != null) {
                properties.setProperty(name, value);
            }
        }
    }

    public String getProperty(String property) {
        return properties.getProperty(property);
    }

    /**
     * Names come back in the hash order of Properties, not in the source's order.
     */
    public Enumeration getPropertyNames() {
        return properties.propertyNames();
    }

    public String toString() {
        return properties.toString();
    }
}
