/*
 * Management view of a container of containers that adds its children's names.
 */
package com.dorvavia.pear.impl;

import java.util.List;

public interface PEARModuleContainerContainerMBean extends
        PEARModuleContainerMBean {
    List getSubContainerNames();
}
