/*
 * Configuration module for a UDP log sender: host and port are read on each getValue call from the
 * section named by the server type, and getPropertyModuleName builds a module name that may carry
 * a naming suffix.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * Config module for the UDP log message sender
 */

public class UDPLogMsgSenderModule extends AbstractModule
{
    public static final String HOST = "host";
    public static final String PORT = "port";

    public UDPLogMsgSenderModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }


    protected void initialize()
    {
        setComputed(HOST, new ComputedValue()
                      {
                          public String getValue()
                          {
                              return getProperty(getServerType(),
                                                 HOST);
                          }
                      });
        
        setComputed(PORT, new ComputedValue()
                      {
                          public String getValue()
                          {
                              return getProperty(getServerType(),
                                                 PORT);
                          }
                      });
    }

    String getPropertyModuleName()
    {
        String moduleName = getServerType();

        // The optional serverNamingType setting extends the name: with server type Foo and
        // serverNamingType bar the result is Foo.bar, and when the setting is null the result is
        // just Foo.
        String serverNamingModule = metaConfig.getString("serverNamingType",
                                                         false);
        if (serverNamingModule != null) {
            moduleName += "." + serverNamingModule;
        }

        return moduleName;
    }
}
