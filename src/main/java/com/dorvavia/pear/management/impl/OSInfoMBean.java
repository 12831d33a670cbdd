package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

import java.util.Map;

/**
 * Installed in the <code>MBeanServer</code> and used to display
 * OS statistics.
 */
public interface OSInfoMBean extends DorvaviaMBean
{
    /**
     * Returns if sar is available
     */
    boolean getHasSar();
    
    /**
     * Returns the full map of sar output.
     */
    Map getStatistics();

    /**
     * Runs the OS statistics commands and updates <code>statistics</code>.
     */
    void sampleOSInfo();
}
