package com.dorvavia.pear.config;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * This interface defines access methods for read-only configuration data.
 */
@PublicApi
public interface ConfigRead
{
    /** Get a list of all names in this config */
    public List/*<String>*/ getNames();

    /**
     * Get a list of all names in this module, including inherited ones from
     * the default config.
     */
    public List/*<String>*/ getAllNames();

    /** Return true if and only if the specified property is defined. */
    public boolean isSet(String name);

    /**
     * The one-argument getString is mandatory in the implementations shown; getBoolean(name) is
     * not.
     */
    public String getString(String name);
    public String getString(String name, boolean mandatory);
    public int getInt(String name);
    public long getLong(String name);
    public double getDouble(String name);
    public boolean getBoolean(String name);
    public boolean getBoolean(String name, boolean mandatory);
    public List/*<String>*/ getList(String name);
    public Map/*<String, String>*/ getNameValuePairs(String name);

    /**
     * The fallback config consulted when a name is not found locally; may be null.
     */
    public ConfigRead getDefault();

    public boolean hasSubConfig(String name);
    /**
     * The one-argument form chooses its own default, and it differs by implementation.
     */
    public ConfigRead getSubConfig(String name);
    public ConfigRead getSubConfig(String name, ConfigRead defaultConfig);

    public InputStream getResource(String name);

    public File getFile(String name);
    /**
     * Unlike getFile, this fails unless the path names an existing directory.
     */
    public File getDirectory(String name); // checks existence
}
