package com.dorvavia.service.management.api;

/**
 * Implemented by components that provide a module control.
 * 
 */
public interface ModuleControlProvider {
    /**
     * Get the control used to manage and monitor the module.
     */
    public ModuleControl getModuleControl();

}
