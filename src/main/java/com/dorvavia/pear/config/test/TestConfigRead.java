package com.dorvavia.pear.config.test;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.config.impl.ConfigReadBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Simple ConfigRead implementation for testing purposes.
 * Holds all it's properties within an internal Map so no actual 
 * configuration setup is needed.
 * 
 */
public class TestConfigRead extends ConfigReadBase {
	
	/**
	 * Logging constants
	 */
	protected static final String CLASS = TestConfigRead.class.getName();
	protected static final Logger logger= Logger.getLogger(CLASS);
	
	/**
	 * This group value is prefixed to all property keys
	 */
	String group;

	/**
	 * The map containing all key/value properties
	 */
	Map data = new HashMap();
	
	/**
	 * Basic constructor creating a config with a specific group set on all properties.
	 */
	public TestConfigRead(String defaultGroup) {
		group = defaultGroup;
	}
	
	/**
	 * Construct a TestConfigRead with a predefined Map to hold the config 
	 * data.
	 */
	public TestConfigRead(Map map, String defaultGroup) {
		group = defaultGroup;
		// The map is held by reference, not copied, so every TestConfigRead sharing it sees the
		// others' writes.
		data = map;
	}
	
    /**
     * Read properties from a file.
     * 
     * @param file
     * @param defaultGroup
     * @throws IOException
     */
    public TestConfigRead(File file, String defaultGroup) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("Can't find configuration file "
					+ file);
        }

        group = defaultGroup;
        
        Properties realData = new Properties();
        // The stream is closed in finally even when load fails partway.
        FileInputStream in = new FileInputStream(file);
        try {
            realData.load(in);
        } finally {
            in.close();
        }
        // File keys are stored as they are, with no group prefix added. A file entry is found by
        // getString only if it already starts with "group.".
        data.putAll(realData);
    }
    
	/**
	 * Add a property to the internal map within the config.
	 */
	public void setProperty(String name, String value) {
		logger.entering(CLASS, "setProperty", new Object[]{name, value});
		try {
			// Example: group "db" and name "url" give the key "db.url".
			String key = group + "." + name;
			data.put(key, value);
		} finally {
			logger.exiting(CLASS, "setProperty");
		}
	}
	
	/**
	 * Retrieve the value associated to the given property name
	 */
	public String getString(String name, boolean mandatory) {
		
		logger.entering(CLASS, "getString", new Object[]{name, mandatory?"mandatory":"non-mandatory"});
		String value = null;
		try {
			String key = group + "." + name;
			value = (String) data.get(key);
			
			// Only mandatory lookups throw on a missing key. Optional ones return null, which is
			// also logged on exit.
			if (value == null && mandatory) {
				throw new ConfigReadException("Property " + name + "not set");
			}
			
			return value;
		} finally {
			logger.exiting(CLASS, "getString", value);
		}
	}

	/**
	 * Fetch a sub config with the same internal map but with a different group.
	 */
	public ConfigRead getSubConfig(String group) {
		// The sub config shares this map, so a property set through either one is visible to the
		// other under its own group prefix.
		return new TestConfigRead(data, group);
	}

	/**
     * Check if a value is set at the current group level
     */
	public boolean isSet(String name) {
		// A property counts as set only under this config's group prefix.
		String value = getString(name, false);
		
		return (value != null);
	}

}
