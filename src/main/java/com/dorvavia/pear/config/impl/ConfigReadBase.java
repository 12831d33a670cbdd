/*
 * Provides a ConfigRead with no values of its own. Raw lookups (isSet, getString and getResource)
 * are forwarded to an optional default config. Every typed getter, list and name-value parser, and
 * file resolver is built on getString(name, mandatory), so a subclass that overrides that method
 * and getNames gets them all with no more work. getAllNames merges this config's names with those
 * of the whole default chain. Relative file paths are resolved against the install root captured
 * when each instance is created.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An empty implementation of ConfigRead.
 */
public class ConfigReadBase implements ConfigRead
{
    protected final static String CLASS = ConfigReadBase.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Fallback asked whenever this config has no value, and null ends the chain. Being transient,
     * it is skipped when a serializable subclass such as ConfigReadMap is serialized.
     */
    protected transient ConfigRead defaultConfig;
    protected transient File installRoot;

    {
        // Instance initializer that runs before either constructor body, so installRoot is already
        // set by the time any subclass constructor runs.
        installRoot = ApplicationFactory.getInstallRoot();
    }

    public ConfigReadBase()
    {
        // With no default, optional lookups return null or false and mandatory ones throw.
        this(null);
    }

    public ConfigReadBase(ConfigRead defaultConfig)
    {
        setDefault(defaultConfig);
    }

    public ConfigRead getDefault()
    {
        return defaultConfig;
    }

    public void setDefault(ConfigRead defaultConfig)
    {
        this.defaultConfig = defaultConfig;
    }

    /** Get a list of all names in this config */
    public List/*<String>*/ getNames()
    {
        // Empty here; subclasses that hold values return their own names.
        return Collections.EMPTY_LIST;
    }

    /**
     * Get a list of all names in this module, including inherited ones from
     * the default config.
     */
    public List/*<String>*/ getAllNames()
    {
        // This config's names come first, then those from the default chain that are not already
        // present; for example, [a, b] with default [b, c] gives [a, b, c].
        ArrayList/*<String>*/ allNames = new ArrayList();
        allNames.addAll(getNames());

        if (defaultConfig != null) {
            List/*<String>*/ defaultNames = defaultConfig.getAllNames();
            for (int i = 0; i < defaultNames.size(); i++) {
                if (!allNames.contains(defaultNames.get(i))) {
                    allNames.add(defaultNames.get(i));
                }
            }
        }

        return allNames;
    }

    /** Return true if and only if the specified property is defined. */
    public boolean isSet(String name)
    {
        // The base has no values, so only the default chain can report a name as set.
        if (defaultConfig != null) {
            return defaultConfig.isSet(name);
        } else {
            return false;
        }
    }

    public String getString(String name)
    {
        return getString(name, true);
    }

    public String getString(String name, boolean mandatory)
    {
        String value = null;

        // The same mandatory flag is passed down, so a default that throws on a missing value ends
        // the lookup with its own exception.
        if (defaultConfig != null) {
            value = defaultConfig.getString(name, mandatory);
        }

        // Reached only when there is no default, or the default returned null without throwing.
        if (mandatory && value == null) {
            throw new ConfigReadException("Mandatory property '" + name +
                                          "' not set");
        }

        return value;
    }

    public int getInt(String name)
    {
        // getString(name) is mandatory, so a missing value throws before parsing. The catch turns
        // a bad number into ConfigReadException, and trim allows " 42 " to give 42.
        String intVal = getString(name);

        try {
            return Integer.parseInt(intVal.trim());
        } catch (Exception e) {
            throw new ConfigReadException("Value of '" + name +
                                          "' must be an integer, value is '" +
                                          intVal + "'");
        }
    }

    public long getLong(String name)
    {
        // Same rule as getInt: the value is mandatory and trimmed, and a parse failure becomes
        // ConfigReadException.
        String longVal = getString(name);

        try {
            return Long.parseLong(longVal.trim());
        } catch (Exception e) {
            throw new ConfigReadException("Value of '" + name +
                                          "' must be a long, value is '" +
                                          longVal + "'");
        }
    }

    public double getDouble(String name)
    {
        // Same rule as getInt, parsed with Double.parseDouble, so "1e3" gives 1000.0.
        String doubleVal = getString(name);

        try {
            return Double.parseDouble(doubleVal.trim());
        } catch (Exception e) {
            throw new ConfigReadException("Value of '" + name +
                    "' must be a double, value is '" +
                    doubleVal + "'");
        }
    }

    public boolean getBoolean(String name)
    {
        // Optional, so an unset name reads as false.
        return getBoolean(name, false);
    }

    public boolean getBoolean(String name, boolean mandatory)
    {
        String boolVal = getString(name, mandatory);

        // Trimmed and case-insensitive: " TRUE " gives true. An unset optional value gives false,
        // and an unset mandatory one has already thrown in getString. Any text other than true or
        // false, such as "yes", throws.
        if (boolVal != null && "true".equalsIgnoreCase(boolVal.trim())) {
            return true;
        } else if (!mandatory && boolVal == null) {
            return false;
        } else {
            if (boolVal != null &&
                "false".equalsIgnoreCase(boolVal.trim()))
            {
                return false;
            } else {
                throw new ConfigReadException("Value of '" + name +
                                              "' must be a boolean, value is '" +
                                              boolVal + "'");
            }
        }
    }

    /* Comma separated list, where a backslash escapes the separator. */
    public List/*<String>*/ getList(String name)
    {
        // Optional, so an unset name yields an empty list rather than an exception.
        String strList = getString(name, false);
        List/*<String>*/ list = new ArrayList/*<String>*/ ();

        if (strList != null) {
            list = StringUtil.list(strList, ",", '\\');
        }

        return list;
    }

    public Map/*<String, String>*/ getNameValuePairs(String name)
    {
        Map/*<String, String>*/ map = new HashMap/*<String, String>*/ ();
        // Each element is parsed by NameValuePair. A later pair with the same name overwrites an
        // earlier one in the map, and an unset name gives an empty map.
        List/*<String>*/ variableList = getList(name);

        for (Iterator/*<String>*/ variables = variableList.iterator();
             variables.hasNext(); )
        {
            NameValuePair pair =
                new NameValuePair((String) variables.next());

            map.put(pair.getName(), pair.getValue());
        }

        return map;
    }

    public File getFile(String name)
    {
        // Mandatory. An absolute path is used as is, while a relative one is resolved under
        // installRoot; for example, "logs" becomes installRoot/logs.
        String fileName = getString(name);

        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = new File(installRoot, fileName);
        }

        return file;
    }

    public File getDirectory(String name)
    {
        File directory = getFile(name);

        // isDirectory is false both for a missing path and for a regular file, so either case
        // throws.
        if (!directory.isDirectory()) {
            throw new ConfigReadException("Value of " + name + " must be a " +
                                          "path to an existing directory. " +
                                          "Value is " + directory);
        }

        return directory;
    }

    public InputStream getResource(String name)
    {
        InputStream resource = null;
        // Null when there is no default or the default has no such resource.
        if (defaultConfig != null) {
            resource = defaultConfig.getResource(name);
        }
        return resource;
    }

    public boolean hasSubConfig(String name)
    {
        // The base has no groups; getSubConfig simply returns the supplied default, which is null
        // in the one-argument form.
        return false;
    }

    public ConfigRead getSubConfig(String name)
    {
        return getSubConfig(name, null);
    }

    public ConfigRead getSubConfig(String name, ConfigRead defaultSubConfig)
    {
        return defaultSubConfig;
    }
}
