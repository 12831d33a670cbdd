/*
 * Exposes host and port read from the module named by the server type, with each lookup running
 * when getValue is called.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class PollThinRemoteSupportSocketModule extends AbstractModule
{
	public static final String HOST = "host";
	public static final String PORT = "port";
	
	public PollThinRemoteSupportSocketModule(ConfigRead defaultConfig)
	{
		super(defaultConfig);
	}
	
	    @Override
    protected void initialize()
    {
    	setComputed(HOST,new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(getServerType(),HOST);
			}});
    	setComputed(PORT,new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(getServerType(),PORT);
			}});
    }

    /**
     * Returns the server type alone, without the serverNamingType suffix that the JNDI and RMI
     * modules add; initialize calls getServerType directly instead of this method.
     */
    String getPropertyModuleName()
    {
        String moduleName = getServerType();
        return moduleName;
    }

}
