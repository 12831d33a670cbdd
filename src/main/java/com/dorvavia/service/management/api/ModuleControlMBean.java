package com.dorvavia.service.management.api;

import com.dorvavia.management.ServiceControlMBean;

/**
 * Management interface for a module control.
 */
public interface ModuleControlMBean extends ServiceControlMBean {
    /**
     * Number of status change listeners on the module control.
     */
    public int getNumberOfStatusChangeListeners();
}
