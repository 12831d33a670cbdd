/*
 * Management interface exposing the center's web port, web host and start operation.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

public interface PEARManagementOperationsCenterMBean extends DorvaviaMBean
{
    int getWebPort();

    String getWebHost();

    void start() throws Exception;
}
