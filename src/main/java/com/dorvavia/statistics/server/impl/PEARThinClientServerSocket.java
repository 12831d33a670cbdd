/*
 * Sets up a thin-client server socket from configuration: host and port from the config are passed
 * with the manager and message server to the superclass, and the configured name is kept for
 * getName.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.message.MessageServer;

import java.io.IOException;

/**
 * Just adds PEAR integration in subclass.
 */
public class PEARThinClientServerSocket extends ThinClientServerSocket
    implements PEARThinClientServerSocketMBean
{
    String name;

    public PEARThinClientServerSocket (ConfigRead config,
            Manager manager,
            MessageServer messageServer)
    throws IOException
    {
        super(config.getString("host"),
                config.getInt("port"),
                manager,
                messageServer);
        name = config.getString("name");
    }

    public String getName()
    {
        return name;
    }
}
