/*
 * Wraps another ManagedBeanRegistry: beans judged to be service controls are only remembered by
 * name, while every other bean is registered and unregistered through the wrapped registry.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.ServiceControlMBean;

import java.util.HashSet;
import java.util.Set;

/**
 * A ManagedBeanRegistry that keeps track of registered ServiceControl MBeans
 * but disregards all calls to register management of these managed beans.
 */
public class ControlDiscardingManagedBeanRegistry implements
        ManagedBeanRegistry
{
    protected final ManagedBeanRegistry _registry;

    /**
     * Names of beans held back from the wrapped registry; unregistering one of them only removes
     * it from this set.
     */
    protected final Set _discardedBeans = new HashSet();

    public ControlDiscardingManagedBeanRegistry(ManagedBeanRegistry registry)
    {
        _registry = registry;
    }

    public boolean registerManagedBean(ManagedBeanName managedBeanName,
            Object managedBean, Class managedBeanInterface)
            throws Exception
    {
        if (isControlBean(managedBean, managedBeanInterface)) {
            _discardedBeans.add(managedBeanName);
        } else {
            _registry.registerManagedBean(managedBeanName, managedBean,
                    managedBeanInterface);
        }

        // Reports success for every call, whether the bean was discarded or forwarded; the wrapped
        // registry's own result is ignored.
        return true;
    }

    public void unregisterManagedBean(ManagedBeanName managedBeanName)
            throws Exception
    {
        if (_discardedBeans.contains(managedBeanName)) {
            _discardedBeans.remove(managedBeanName);
        } else {
            _registry.unregisterManagedBean(managedBeanName);
        }

    }

    static boolean isControlBean(Object managedBean, Class managedBeanInterface)
    {
        // With no interface given, the bean instance is tested against ServiceControl. Otherwise
        // only the declared interface counts, so a ServiceControl instance registered under an
        // unrelated interface is forwarded.
        return managedBeanInterface == null ? managedBean instanceof ServiceControl
                : ServiceControl.class.isAssignableFrom(managedBeanInterface)
                        || ServiceControlMBean.class
                                .isAssignableFrom(managedBeanInterface);
    }
}
