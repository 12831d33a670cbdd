package com.dorvavia.service.management.api;

import com.dorvavia.management.ManagedBeanRegistry;

/** 
 * Services a container offers to the containers it is given to.
 * 
 *
 */
public interface ContainerServices {
    /**
     * Fetch the MBean registry. It may not be available on all runtime setups.
     */
    public ManagedBeanRegistry getManagedBeanRegistry();
}
