/*
 * Defines the management contract here: Startable lifecycle, stop, a running flag and a name.
 */
package com.dorvavia.pear.management;

import com.dorvavia.pear.Startable;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * MBean interface for all Dorvavia MBeans.
 */
@PublicApi
public interface DorvaviaMBean extends ObjectMBean, Startable
{
    void stop() throws Exception;

    boolean isRunning();
    
    String getName();
}
