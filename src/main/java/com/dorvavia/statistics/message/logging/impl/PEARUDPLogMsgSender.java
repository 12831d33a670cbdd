/*
 * Builds a UDP log sender from a PEAR ConfigRead by reading its "port" and "host" entries, then
 * registers itself with LogMsgSender.
 */
package com.dorvavia.statistics.message.logging.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.statistics.message.logging.LogMsgSender;
import com.dorvavia.statistics.message.logging.UDPLogMsgSenderBase;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PEARUDPLogMsgSender extends UDPLogMsgSenderBase
{
    private static final String CLASS = PEARUDPLogMsgSender.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    public PEARUDPLogMsgSender (ConfigRead config)
    {
    	configure (config);
    }

    protected synchronized void configure(ConfigRead config) {
        try {
            int _port = config.getInt("port");
            String _hostName = config.getString("host");
            configure(_hostName, _port);
            // Reached only when both entries were read; a host that fails to resolve is still
            // registered, but the sender is inactive.
            LogMsgSender.registerSender(this);
        } catch (ConfigReadException e) {
            logger.logp(Level.WARNING, CLASS, "configure",
                "Couldn't configure log message sender, won't send messages", e);
        }
    }    
    
}
