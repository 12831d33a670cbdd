package com.dorvavia.service.management.api;

import java.util.Iterator;

public interface ModuleContainerGroupProvider {
    /**
     * Get an iterator for the module controls of the module containers in this group.
     */
    public Iterator getModuleControlIterator();
    
    /**
     * Get an iterator for the module containers in this group.
     */
    public Iterator getModuleContainerIterator();
}
