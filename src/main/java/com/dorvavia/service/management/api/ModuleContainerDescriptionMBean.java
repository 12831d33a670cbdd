package com.dorvavia.service.management.api;

import java.util.Map;

/**
 * Management interface exposing a description of a module container as a map.
 */
public interface ModuleContainerDescriptionMBean {

    /**
     * Return a map describing the module container.
     */
    public Map getContainerDescription();

}
