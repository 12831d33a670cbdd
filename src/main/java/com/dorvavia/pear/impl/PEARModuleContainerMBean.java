/*
 * Management view shared by both PEAR containers: running state and contained module names.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.service.management.api.ModuleContainerMBean;

import java.util.List;

public interface PEARModuleContainerMBean extends ModuleContainerMBean {

    boolean isRunning();

    List getContainedModuleNames();
    
}
