/*
 * Declares the key names for the JNDI naming factory and provider URL and passes its default
 * config to the base module, registering no computed values of its own.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class JMSServerModule
    extends AbstractModule
{
    public static final String NAMING_FACTORY = "java.naming.factory.initial";
    public static final String NAMING_URL = "java.naming.provider.url";
    
	public JMSServerModule( ConfigRead defaultConfig )
	{
		super( defaultConfig );
	}
}
