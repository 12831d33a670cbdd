/*
 * Passes register and unregister calls to another registry and keeps the names it reports as
 * registered, so unregisterAllManagedBeans can remove them all in one call, for example at
 * shutdown.
 */
package com.dorvavia.management;

import com.dorvavia.common.logging.LogUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Delegates to another registry and remembers the registered beans so that
 * they can all be unregistered at once.
 */
public class ManagedBeanRegistryWithUnregisterAll implements ManagedBeanRegistry {
    private final ManagedBeanRegistry managedBeanRegistry;

    /**
     * Not synchronized, so callers must not use one instance from several threads at once.
     */
    private final Set<ManagedBeanName> registeredBeans = new HashSet<ManagedBeanName>();
    private static final Logger LOG = LogUtil.getLog();

    public ManagedBeanRegistryWithUnregisterAll(ManagedBeanRegistry managedBeanRegistry) {
        this.managedBeanRegistry = managedBeanRegistry;
    }

    @Override
    public boolean registerManagedBean(ManagedBeanName keys,
                                       Object managedBean,
                                       Class managedBeanInterface) throws Exception {
        boolean registeredManagedBean = managedBeanRegistry.registerManagedBean(keys, managedBean,
                managedBeanInterface);
        // A name is remembered only when the wrapped registry returns true, so refused
        // registrations are never unregistered later.
        if (registeredManagedBean) {
            registeredBeans.add(keys);
        }
        return registeredManagedBean;
    }

    @Override
    public void unregisterManagedBean(ManagedBeanName managedBeanName) throws Exception {
        managedBeanRegistry.unregisterManagedBean(managedBeanName);
        // Reached only if the wrapped call did not throw, so a name whose unregistration failed
        // stays recorded and a later unregisterAllManagedBeans tries it again.
        registeredBeans.remove(managedBeanName);
    }

    public void unregisterAllManagedBeans() {
        // Iterates a copy because unregisterManagedBean removes each name from registeredBeans,
        // which would break iteration over the live set.
        HashSet<ManagedBeanName> allCurrentlyRegisteredManagedMBeans = new HashSet<ManagedBeanName>(
                registeredBeans);
        for (ManagedBeanName managedBeanName : allCurrentlyRegisteredManagedMBeans) {
            try {
                unregisterManagedBean(managedBeanName);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Failed to unregister managed MBean", e);
            }
        }
    }
}
