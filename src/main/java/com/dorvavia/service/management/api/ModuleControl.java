package com.dorvavia.service.management.api;

import com.dorvavia.management.ServiceControl;

/**
 * Control (such as start/stop -type of controls) to use for a module. Used to simplify
 * management and monitoring of many components.
 * 
 *
 */
public interface ModuleControl extends ServiceControl {
    
    /**
     * Whether this module needs the connection phase to serve.
     */
    public boolean needsConnectToServe();
    
}
