/*
 * Static lookup helper that picks a dependency out of an array of modules by its type.
 */
package com.dorvavia.pear.config.util;

import java.util.logging.Logger;

/**
 * Utils for use in Module classes
 */

public class ConfigUtil 
{
    /**
     * Logging constants
     */
    protected static final String CLASS = ConfigUtil.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Scans in array order and returns the first element whose class is type or a subtype of it;
     * with no match or an empty array it returns null.
     */
    public static Object findDependencyOfType(Class type, Object[] modules)
    {
        for (int i = 0; i < modules.length; i++) {
            if (type.isAssignableFrom(modules[i].getClass())) {
                return modules[i];
            }
        }
        
        return null;
    }
}
