package com.dorvavia.pear.impl;

import com.dorvavia.pear.PEARApplicationMBean;

/**
 * Seems that MBeans has to have specially named interfaces for them to work. Thus
 * an interface is added here to be able to inherit. This interface does not
 * add any methods of it's own
 */
public interface PEARContainerMBean
    extends PEARApplicationMBean
{

}
