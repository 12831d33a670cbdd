package com.dorvavia.management;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The access mode for registring a managed beans using long keys. 
 */
@PublicApi
public interface ManagedBeanRegistry
{        
    /**
     * Register a managed bean in the registry.
     */
    public boolean registerManagedBean(ManagedBeanName keys, Object managedBean,
            Class managedBeanInterface) throws Exception; 

    /**
     * Takes the same name that was passed as keys to registerManagedBean.
     */
    public void unregisterManagedBean(ManagedBeanName managedBeanName)
        throws Exception;
}
