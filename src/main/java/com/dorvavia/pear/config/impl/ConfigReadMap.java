/*
 * Serves config values from a Map of string keys to string values, and falls back to the default
 * config for keys the map lacks. Dotted keys form groups: the sub-config for group g receives
 * every "g.x" entry as key "x", copied into the map of another ConfigReadMap. equals and hashCode
 * depend only on the map, not on the default config.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.common.lang.ObjectUtil;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This implementation of the ConfigRead interface reads the configuration
 * parameters from a Map. If the requested parameter isn't found in the map, it
 * is sought in the default config, if set.
 */
@SuppressWarnings("serial")
public class ConfigReadMap extends ConfigReadBase implements Serializable
{
    static final long serialVersionUID = 6489870431214784409L;
    /**
     * Held by reference, not copied. getSubConfig writes into the map of the sub-config it is
     * given, so that map must accept puts.
     */
    protected final Map config;

    protected ConfigReadMap()
    {
        this(null);
    }

    public ConfigReadMap(ConfigRead defaultConfig, Map config)
    {
        super(defaultConfig);
        this.config = config;
    }

    public ConfigReadMap(Map config)
    {
        this(null, config);
    }

    @Override
    public List/* <String> */ getNames()
    {
        ArrayList/* <String> */ names = new ArrayList/* <String> */();
        // Only this map's keys; getAllNames adds the default chain's names.
        names.addAll(config.keySet());
        return names;
    }

    @Override
    public boolean isSet(String name)
    {
        // A key present in the map counts as set even if its value is null; otherwise the default
        // chain decides.
        return config.containsKey(name) || super.isSet(name);
    }

    @Override
    public String getString(String name, boolean mandatory)
    {
        String value = (String) config.get(name);

        // A null or absent map value falls back to the default. Unlike ConfigReadImpl, an empty or
        // blank string is returned as is, and mandatory failures come from ConfigReadBase.
        if (value == null) {
            value = super.getString(name, mandatory);
        }

        return value;
    }

    @Override
    public boolean hasSubConfig(String name)
    {
        for (Iterator/* <String> */i = config.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();

            // For example, "db.url" makes "db" a group, but a bare "db" key or "dbx.url" does not.
            if (key.startsWith(name + ".")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ConfigRead getSubConfig(String name)
    {
        // A fresh, empty map receives the group's entries, so no existing config is changed.
        return getSubConfig(name, new ConfigReadMap(new HashMap()));
    }

    @Override
    public ConfigRead getSubConfig(String name, ConfigRead defaultSubConfig)
    {
        if (!hasSubConfig(name)) {
            throw new ConfigReadException("No group named '" + name + "' present in config");
        }

        // The entries are written into that config's map, so it has to be a ConfigReadMap.
        if (!(defaultSubConfig instanceof ConfigReadMap)) {
            throw new ConfigReadException("defaultSubConfig is not a ConfigReadMap");
        }

        // Writing into this config's own map would add keys to the map the loop below is
        // iterating.
        if (defaultSubConfig == this) {
            throw new ConfigReadException("defaultSubConfig is the same object as the parent config");
        }

        // The entries of the group are copied, without their prefix, into
        // the map of the given sub config.
        Map/* <String, String> */submap = ((ConfigReadMap) defaultSubConfig).config;

        for (Iterator/* <String> */i = config.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();

            if (key.startsWith(name + ".")) {
                // For example, "db.url" in group "db" is stored as "url". The value is read
                // through mandatory getString(key), so a null map value must be found further
                // along the default chain or this throws.
                submap.put(key.substring(name.length() + 1, key.length()),
                        getString(key));
            }
        }

        return defaultSubConfig;
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hash(config);
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof ConfigReadMap) {
            ConfigReadMap otherConfigReadMap = (ConfigReadMap) other;
            // Unequal hashes reject quickly before the full map comparison.
            return hashCode() == otherConfigReadMap.hashCode() &&
                    ObjectUtil.equals(config, otherConfigReadMap.config);
        } else {
            return false;
        }
    }
}
