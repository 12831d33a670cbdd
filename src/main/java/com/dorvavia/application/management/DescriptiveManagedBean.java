/*
 * Describes one managed bean: the interface it exposes, the object implementing it, its detail
 * level, group and name.
 */
package com.dorvavia.application.management;

import com.dorvavia.management.DetailLevel;

public interface DescriptiveManagedBean
{
    Class getInterface();

    Object getImplementer();

    DetailLevel getDetailLevel();
    
    String getGroup();
    
    String getName();
}
