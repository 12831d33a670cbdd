/*
 * Supplies typed and defaulting getters on top of a subclass's getProperty(String), the one lookup
 * every method here goes through. The get forms fall back to the default when the key is missing
 * or unparsable. The require forms throw IllegalArgumentException in both cases.
 */
package com.dorvavia.statistics;

/**
 * Abstract class to get the default operation of the GenericConfiguration interface.
 */
abstract public class GenericConfigurationBase implements GenericConfiguration
{
    static final long serialVersionUID = -2158626256670408731L;

    public long getPropertyAsLong (String property, long defaultValue) {
        String s = getProperty(property);
	
        if (s == null)
	    return defaultValue;
	else {
	    // Any parse failure returns the default, including overflow and stray spaces: "12 " gives
	    // defaultValue.
	    try {
                return Long.parseLong(s);
	    } catch (Exception e) {
		return defaultValue;
	    }
	}
    }

    public String requireProperty(String key)
	throws IllegalArgumentException
    {
        String value = getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Property " + key + " is missing");
        }
        return value;
    }

    public long requirePropertyAsLong(String property)
	throws IllegalArgumentException
    {
        // A missing key already throws from requireProperty, with a "missing" message, before any
        // parsing.
        String v = requireProperty(property);

        try {
            return Long.parseLong(v);
        } catch (Exception e) {
            throw new IllegalArgumentException("Required long property not parsable: " + e.getMessage());
        }
    }

    public int requirePropertyAsInt(String property)
	throws IllegalArgumentException
    {
        String v = requireProperty(property);

        try {
            return Integer.parseInt(v);
        } catch (Exception e) {
            throw new IllegalArgumentException("Required integer property not parsable: " + e.getMessage());
        }
    }

    public boolean requirePropertyAsBoolean(String property)
	throws IllegalArgumentException
    {
        String v = requireProperty(property);

        // parseBoolean accepts any string. Only "true", in any letter case, gives true, so "yes"
        // or "1" returns false.
        try {
            return Boolean.parseBoolean(v);
        } catch (Exception e) {
            throw new IllegalArgumentException("Required boolean property not parsable :" + e.getMessage());
        }
    }

    public int getPropertyAsInt (String property, int defaultValue) {
        String s = getProperty(property);
	
        if (s == null)
	    return defaultValue;
	else {
	    // For example "3000000000" overflows an int, so this returns defaultValue instead of
	    // failing.
	    try {
                return Integer.parseInt(s);
	    } catch (Exception e) {
		return defaultValue;
	    }
	}
    }

    public boolean getPropertyAsBoolean (String property, boolean defaultValue) {
        String s = getProperty(property);
	
        // Any value that is present but is not "true" gives false, not defaultValue.
        if (s == null)
	    return defaultValue;
	else
	    return (new Boolean(s)).booleanValue();
    }

    public String getProperty(String property, String defaultValue) {
        String v = getProperty(property);
        if (v == null)
            v = defaultValue;
        return v;
    }
}
