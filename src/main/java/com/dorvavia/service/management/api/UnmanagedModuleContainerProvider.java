package com.dorvavia.service.management.api;

/**
 * Get access to an unmanaged module container instance.
 * 
 *
 */
public interface UnmanagedModuleContainerProvider {
    /**
     * Returns unmanaged module container or null if there is none.
     */
    public ModuleContainer getModuleContainer();
}
