package com.dorvavia.service.management.api;

import com.dorvavia.application.management.DescriptiveManagedBean;

/**
 * Implemented by contained modules that provide managed beans.
 * 
 */
public interface ManagedBeanProvider {

    /**
     * Get descriptive MBeans to be registered.
     * 
     * @return array of the MBeans, never null.
     */
    public DescriptiveManagedBean[] getManagedBeans();
}
