/*
 * JMS server module whose two standard JNDI environment keys, the initial context factory class
 * and the provider url, are copied on each lookup from the Weblogic configuration section.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

/**
 * JMS server module taking its JNDI settings from the Weblogic config.
 *  
 */
public class WeblogicJMSModule extends JMSServerModule
{
    public WeblogicJMSModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }


    protected void initialize()
    {
        // Each key is read under the identical name from the Weblogic section, so the value passes
        // through to this module under the same key.
        setComputed("java.naming.factory.initial", new AbstractModule.ComputedValue()
                    {
                        public String getValue()
                        {
                            return getProperty("Weblogic", "java.naming.factory.initial");
                        }
                    });

        setComputed("java.naming.provider.url", new AbstractModule.ComputedValue()
                    {
                        public String getValue()
                        {
                            return getProperty("Weblogic", "java.naming.provider.url");
                        }
                    });
    }
}
