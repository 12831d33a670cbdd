package com.dorvavia.service.management.api;

import com.dorvavia.application.ApplicationComponentControlMBean;

/**
 * Management interface for a module container.
 */
public interface ModuleContainerMBean extends ModuleControlMBean, ApplicationComponentControlMBean {
    /**
     * Get the name of the container.
     */
    public String getName();
    
    /**
     * Number of listeners currently added for requested status changes.
     */
    public int getNumberOfRequestedStatusChangeListeners();
}
