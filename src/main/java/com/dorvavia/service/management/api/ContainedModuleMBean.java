package com.dorvavia.service.management.api;

/**
 * Properties available for ContainedModule (in JMX context).
 * 
 *
 */
public interface ContainedModuleMBean {
    /**
     * Gets name to present the module under. This may not map to it's configured name as it
     * is, for example, not guaranteed to be unique or present.
     */
    public String getName();
}
