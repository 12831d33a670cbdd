/*
 * Static helper, never instantiated, for picking a module by type.
 */
package com.dorvavia.pear.impl;

public class PEARUtil {

    private PEARUtil() {}
    
    /**
     * Returns the first element whose class is type or a subtype, or null when none matches or the
     * array is empty.
     */
    public static Object getModule(Object[] modules, Class type) {
        Object module = null;
        
        for (int i = 0; i < modules.length; i++) {
            if (type.isAssignableFrom(modules[i].getClass())) {
                module = modules[i];
                break;
            }
        }
        
        return module;
    }

}
