package com.dorvavia.management;

/**
 * An interface for a JMX Mbean that are dynamically generated to contain the attributes
 * of this interface.
 */
public interface DynamicManagedObject
{
    /**
     * The names accepted by getAttribute.
     */
    String [] getAttributeNames();
    Object getAttribute(String name);
    String getClassName();
}
