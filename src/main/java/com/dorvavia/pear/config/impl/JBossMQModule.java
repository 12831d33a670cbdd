/*
 * Makes this JMS module's JNDI initial context factory and provider URL follow the JBoss module's
 * values for the same keys, read through getProperty each time getValue is called.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

public class JBossMQModule extends JMSServerModule
{
    public JBossMQModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }

    protected void initialize()
    {
        setComputed("java.naming.factory.initial", new ComputedValue()
        {
            public String getValue()
            {
                return getProperty("JBoss", "java.naming.factory.initial");
            }
        });

        setComputed("java.naming.provider.url", new ComputedValue()
        {
            public String getValue()
            {
                return getProperty("JBoss", "java.naming.provider.url");
            }
        });
    }
}
