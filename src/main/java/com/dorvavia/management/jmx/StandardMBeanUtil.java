/*
 * Builds a javax.management.StandardMBean that exposes the implementer through the given
 * interface.
 */
package com.dorvavia.management.jmx;

import javax.management.StandardMBean;

final class StandardMBeanUtil
{
    private StandardMBeanUtil() {
    }


    @SuppressWarnings("unchecked")
    static public Object createBean(Object implementer, Class iface) 
        throws NoClassDefFoundError, Exception 
    {
        return new StandardMBean(implementer, iface);
    }
}
