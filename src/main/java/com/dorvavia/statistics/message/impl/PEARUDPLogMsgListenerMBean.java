package com.dorvavia.statistics.message.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

/**
 * Joins listener management with DorvaviaMBean, adding no members.
 */
public interface PEARUDPLogMsgListenerMBean extends UDPLogMsgListenerMBean, DorvaviaMBean
{

}
