/*
 * Configuration module for a UDP log listener whose host comes from the MessageServerConfig
 * section rather than from a section named after the server type.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * Config module for MessageServerConfig.
 * 
 */

public class UDPLogMsgListenerModule extends AbstractModule
{
    public static final String HOST = "host";
    public static final String UDP_PORT = "udpPort";

    public UDPLogMsgListenerModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }


    protected void initialize()
    {
        setComputed(HOST, new ComputedValue()
                      {
                          @Override
                          public String getValue()
                          {
                              // The section name is fixed, so every instance of this module reads
                              // the same host value.
                              return getProperty("MessageServerConfig",
					HOST);
                          }
                      });
    }
}
