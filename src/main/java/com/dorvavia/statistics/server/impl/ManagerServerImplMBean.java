/*
 * Management interface exposing the server manager's last message time, message count and RMI
 * port.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

public interface ManagerServerImplMBean extends DorvaviaMBean
{
    public long getLastLogMsgTime();
    public long getMessageCount();
    public int getRMIServerPort();
}
