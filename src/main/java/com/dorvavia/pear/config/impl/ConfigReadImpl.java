/*
 * Reads values from one named group of a content object, trims them and treats blank values as
 * missing. Lookups then fall back to the default config through ConfigReadBase. getString is the
 * single lookup path: isSet, getResource and the inherited typed getters all go through it.
 * Sub-configs are other groups of the same content, each of which uses its parent or a given
 * config as its default. A resource is named by a property value, exported from the content into
 * memory and returned as a stream.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * This implementation of the ConfigRead interface reads the configuration
 * parameters from one group (possibly an entire config content). If the
 * requested parameter isn't found there, it is sought in the default config,
 * if set.
 */
public class ConfigReadImpl extends ConfigReadBase
{
    protected ContentRead config;
    protected String mainGroup;

    public ConfigReadImpl(ContentRead config, String mainGroup,
                          ConfigRead defaultConfig)
    {
        super(defaultConfig);

        // Checked once here, so every later call can use config without a null check.
        if (config == null) {
            throw new ConfigReadException("Null config content provided " +
                                          "for '" + mainGroup + "'");
        }

        this.config = config;
        this.mainGroup = mainGroup;
    }

    public ConfigReadImpl(ContentRead config, String mainGroup)
    {
        this(config, mainGroup, null);
    }

    public List/*<String>*/ getNames()
    {
        try {
            // Names come only from mainGroup, not from the default chain; a CMException is
            // wrapped.
            return Arrays.asList(config.getComponentNames(mainGroup));
        } catch (CMException e) {
            throw new ConfigReadException("Exception in getComponentNames(" +
                                          mainGroup + ")", e);
        }
    }

    public boolean isSet(String name)
    {
        // Blank values count as unset, because getComponent maps them to null.
        return getString(name, false) != null;
    }

    public String getString(String name, boolean mandatory)
    {
        // A value in the group wins. Otherwise the default chain is asked, and any
        // ConfigReadException it throws, including its own mandatory failure, is dropped so that
        // the error below names mainGroup:name instead.
        String value = getComponent(mainGroup, name);

        if (value == null) {
            try {
                value = super.getString(name, mandatory);
            } catch (ConfigReadException e) {
                value = null;
            }
        }

        if (mandatory && value == null) {
            throw new ConfigReadException("Mandatory property '" + mainGroup +
                                          ":" + name + "' not set");
        }

        return value;
    }

    public boolean hasSubConfig(String name)
    {
        try {
            // A group counts as present only when it has at least one component, so an empty group
            // is treated as absent.
            String[] names = config.getComponentNames(name);

            return names != null && names.length > 0;
        } catch (CMException e) {
            throw new ConfigReadException("Exception in hasSubConfig(" +
                                          name + ")", e);
        }
    }

    public ConfigRead getSubConfig(String name)
    {
        // The parent becomes the default, so names missing from the group are looked up in the
        // parent's group and then up its chain.
        return getSubConfig(name, this);
    }

    public ConfigRead getSubConfig(String name, ConfigRead defaultSubConfig)
    {
        if (!hasSubConfig(name)) {
            throw new ConfigReadException("No group named '" + name +
                                            "' present in config");
        }

        // The new reader shares the same content object and only changes the group it reads.
        return new ConfigReadImpl(config, name, defaultSubConfig);
    }

    protected String getComponent(String groupName, String name)
    {
        try {
            String value = config.getComponent(groupName, name);

            if (value != null) {
                // For example, "  x " becomes "x", and "   " becomes null, so it counts as
                // missing.
                value = value.trim();

                if (value.length() == 0) {
                    value = null;
                }
            }

            return value;
        } catch (CMException e) {
            throw new ConfigReadException("Exception in getComponent(" +
                                          groupName + ", " + name + ")", e);
        }
    }

    public InputStream getResource(String name)
    {
        // The property value is the path of the file within the content. The whole file is
        // buffered in memory before the stream is returned, so the caller holds no open content
        // handle.
        String resourceName = getString(name);

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            config.exportFile(resourceName, bytes);

            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (CMException e) {
            throw new ConfigReadException("Exception in exportFile(" +
                                          resourceName + ")", e);
        } catch (IOException e) {
            throw new ConfigReadException("Error when exporting file '" +
                                          resourceName + "'", e);
        }
    }
}
