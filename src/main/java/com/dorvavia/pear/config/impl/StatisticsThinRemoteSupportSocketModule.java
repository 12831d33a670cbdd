/*
 * Configuration module exposing a socket host and port, each read from the same-named key in the
 * section named by the current server type. Both computed values call getProperty every time
 * getValue runs, so they reflect what that section holds at the moment of the call rather than a
 * value captured in initialize.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * Config module for the StatisticsThinRemoteSupport socket.
 *
 */
public class StatisticsThinRemoteSupportSocketModule
    extends AbstractModule
{
    /**
     * Host name
     */
    public static final String HOST = "host";

    /**
     * Port number
     */
    public static final String PORT = "port";

    
    public StatisticsThinRemoteSupportSocketModule(ConfigRead defaultConfig)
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


    /**
     * Returns the server type unchanged as the module name, with no suffix appended.
     */
    String getPropertyModuleName()
    {
        String moduleName = getServerType();

        return moduleName;
    }
}
