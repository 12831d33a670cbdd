/*
 * Supplies an RMI client's JNDI provider URL and naming factory from the module given by
 * getPropertyModuleName, and its remoteName from the server-type module alone.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class RMIClientModule extends AbstractModule {
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String PROTOCOL = "protocol";
	public static final String REMOTE_NAME = "remoteName";
	
	public RMIClientModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		setComputed("java.naming.provider.url",new ComputedValue() {
			@Override
			public String getValue() {
			    String host = getProperty(getPropertyModuleName(),HOST);
			    String port = getProperty(getPropertyModuleName(),PORT);
			    String proto = getProperty(getPropertyModuleName(),PROTOCOL);
			    String url = proto+"://"+host+":"+port;
			    return url;
			}});

		setComputed("java.naming.factory.initial",new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(getPropertyModuleName(),"java.naming.factory.initial");
			}});

		setComputed(REMOTE_NAME,new ComputedValue() {
			@Override
			public String getValue() {
			    // Reads remoteName without the serverNamingType suffix, unlike the two naming
			    // keys.
			    return getProperty(getServerType(),REMOTE_NAME);
			}});

	}
	

    /**
     * Returns the server type, plus '.' and serverNamingType when that meta key is set; for
     * example, X with Y gives X.Y.
     */
    String getPropertyModuleName()
    {
        String moduleName = getServerType();
        String serverNamingModule = metaConfig.getString("serverNamingType",false);
        if (serverNamingModule!=null) {
            moduleName = moduleName+"."+serverNamingModule;
        }
        return moduleName;
    }

}
