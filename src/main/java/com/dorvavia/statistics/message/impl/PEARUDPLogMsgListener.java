/*
 * Creates a UDP listener on the configured port and keeps the configured name, which getName
 * reports.
 */
package com.dorvavia.statistics.message.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.net.SocketException;

/**
 * PEAR aware UDPLogMsgListener
 *
 */
public class PEARUDPLogMsgListener extends UDPLogMsgListener implements PEARUDPLogMsgListenerMBean
{
    String name;
    
    public PEARUDPLogMsgListener(ConfigRead config) throws SocketException 
    {
        super(config.getInt("port"));
        
        name = config.getString("name");
    }

    public String getName()
    {
        return name;
    }
}
