package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.io.InputStream;
import java.util.List;

/**
 * A wrapping ConfigRead that may prefix the port property
 */
public class PortPrefixingConfigReadImpl
    extends ConfigReadBase
    implements ConfigRead
{
    protected final ConfigRead wrappedConfig;
    /**
     * Must be non-null whenever a non-external value is read, since getString calls it.
     */
    protected final ConfigHandler configHandler;
    public static final String EXTERNAL = "external";

    public PortPrefixingConfigReadImpl(ConfigRead wrappedConfig,
                                       ConfigHandler configHandler)
    {
        if (wrappedConfig == null)
        {
            throw new NullPointerException("wrappedConfig must not be null");
        }

        this.wrappedConfig = wrappedConfig;
        this.configHandler = configHandler;
    }

    /**
     * Returns the default ConfigRead of this ConfigRead.
     * @return the default ConfigRead for this ConfigRead, or null.
     */
    public ConfigRead getDefault()
    {
        ConfigRead retVal = wrappedConfig.getDefault();

        if (retVal != null)
        {
            // Rewrapped with the same handler, so prefixing also applies through the default
            // chain. A null default stays null.
            retVal = new PortPrefixingConfigReadImpl(retVal, configHandler);
        }

        return retVal;
    }

    /**
     * Returns all local names of all variables set directly in this config.
     * Names are returned relative this config.
     *
     * @return A list of strings with all variables set in the config.
     */
    public List getNames()
    {
        return wrappedConfig.getNames();
    }

    /**
     * Returns all local names of all variables in this config and in its default config.
     * Names are returned relative this config.
     *
     * @return A list of strings with all variables in the config and in the
     *         default config.
     */
    public List getAllNames()
    {
        return wrappedConfig.getAllNames();
    }


    /**
     * Returns true if the variable with the given name exists in one of the
     * configurations.
     *
     * @param name The name of variable which can be found in this source config
     *             or the its default.
     */
    public boolean isSet(String name)
    {
        return wrappedConfig.isSet(name);
    }

    /**
     * Returns the string set for the given property name (relative
     * to this config). Unless the wrapped config is marked as external,
     * the value is passed through the config handler's port prefixing.
     *
     * @param name     The name of parameter to look for, relative to this config.
     * @param required Whether the property must be present.
     * @return The value for the property or null if it does not exist under the
     *         given name.
     */
    public String getString(String name, boolean required)
    {
        String retVal = wrappedConfig.getString(name, required);
        // The "external" flag is read from the wrapped config on every call, including for the
        // name "external" itself.
        String externalString = wrappedConfig.getString(EXTERNAL, false);
        // Only a case-insensitive "true" counts. A missing or other value means prefixing applies.
        boolean isExternal = new Boolean(externalString).booleanValue();
        if (!isExternal)
            retVal = configHandler.addPortPrefix(name, retVal);
        return retVal;
    }


    /**
     * Check if the given sub-config exists.
     */
    public boolean hasSubConfig(String name) {
        return wrappedConfig.hasSubConfig(name);
    }

    /**
     * Returns the named sub config, wrapped so that it also prefixes ports.
     */
    public ConfigRead getSubConfig(String name)
    {
        ConfigRead retVal = wrappedConfig.getSubConfig(name);

        if (retVal != null)
        {
            // Sub configs are wrapped too, so prefixing holds throughout the config tree. A null
            // sub config stays null.
            retVal = new PortPrefixingConfigReadImpl(retVal, configHandler);
        }

        return retVal;
    }

    /**
     * Returns the named sub config. The given config is used as default.
     */
    public ConfigRead getSubConfig(String name, ConfigRead defaultSubConfig)
    {
        ConfigRead retVal = wrappedConfig.getSubConfig(name, defaultSubConfig);

        if (retVal != null)
        {
            retVal = new PortPrefixingConfigReadImpl(retVal, configHandler);
        }

        return retVal;
    }

    /**
     * Returns a given resource from the wrapped config, unchanged.
     */
    public InputStream getResource(String name)
    {
        return wrappedConfig.getResource(name);
    }
}
