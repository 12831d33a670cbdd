/*
 * At module initialization, derives the JNDI provider URL from this module's protocol, host and
 * port properties, computed each time its getValue is called.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class EJBContainerModule extends AbstractModule
{
    public static final String EJB_HOST = "host";
    public static final String EJB_PORT = "port";
    public static final String EJB_PROTOCOL = "protocol";

    public static final String NAMING_FACTORY = "java.naming.factory.initial";
    public static final String NAMING_URL = "java.naming.provider.url";
    public static final String EVENT_DELIVERY_MODE = "eventDeliveryMode";

    public EJBContainerModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    protected void initialize()
    {
        setComputed(NAMING_URL, new ComputedValue()
        {
            public String getValue()
            {
                String host = getProperty(EJB_HOST);
                String port = getProperty(EJB_PORT);
                String proto = getProperty(EJB_PROTOCOL);
                String portStr = "";

                if (!port.equalsIgnoreCase("default")) {
                    portStr = ":" + port;
                }

                return proto + "://" + host + portStr;
            }
        });
    }
}
