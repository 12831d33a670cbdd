package com.dorvavia.statistics;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Interface that provides renderer or analyser with simple generic
 * configuration.
 * <p>
 * The reason we don't use <code>java.util.property</code> is that we want to
 * limit our dependency to only what we need, which is basic
 * mappings. That way ee can replace the configuration storage.
 *
 *
 */
public interface GenericConfiguration extends Serializable
{
    long serialVersionUID = 9204542035822414837L;

    /**
     * Returns null when the property is absent.
     */
    public abstract String getProperty(String property);

    /**
     * In GenericConfigurationBase, require* methods throw IllegalArgumentException when a value is
     * missing or unparsable, while get* methods with a default fall back to it.
     */
    public abstract String requireProperty(String property)
	throws IllegalArgumentException;

    public abstract String getProperty(String property, String defaultValue);

    public abstract long getPropertyAsLong (String property, long defaultValue);

    public abstract long requirePropertyAsLong(String property)
	throws IllegalArgumentException;

    public abstract int getPropertyAsInt (String property, int defaultValue);

    public abstract int requirePropertyAsInt(String property)
	throws IllegalArgumentException;

    public abstract boolean getPropertyAsBoolean (String property, boolean defaultValue);

    public abstract boolean requirePropertyAsBoolean(String property)
	throws IllegalArgumentException;
    
    /**
     * Raw Enumeration of the property names.
     */
    public abstract Enumeration getPropertyNames();
}
