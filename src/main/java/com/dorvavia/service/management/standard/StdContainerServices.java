/*
 * Holds the managed bean registry passed to its constructor and returns that same reference
 * whenever ContainerServices is asked for a registry.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.service.management.api.ContainerServices;

public class StdContainerServices implements ContainerServices
{
    protected ManagedBeanRegistry _managedBeanRegistry;
    
    public StdContainerServices(ManagedBeanRegistry managedBeanRegistry)
    {
        _managedBeanRegistry = managedBeanRegistry;
    }
    
    public ManagedBeanRegistry getManagedBeanRegistry()
        {
        return _managedBeanRegistry;
    }
}
