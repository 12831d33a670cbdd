/*
 * Combines the socket's MBean interface with DorvaviaMBean, adding no members.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

public interface PEARThinClientServerSocketMBean extends ThinClientServerSocketMBean, DorvaviaMBean
{
}
