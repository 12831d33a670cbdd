/*
 * Publishes RMI registry and JMX connection settings built from the RMIRegistry module's host,
 * port and protocol. Host, port and the naming factory are copied directly, while the provider URL
 * and the JMX service URL are assembled from those parts. The service URL also draws on this
 * module's name and on its optional remoteHost and fixedRMIServerPort keys.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class MBeanServerModule extends AbstractModule {
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String PROTOCOL = "protocol";
	public static final String SERVICE_URL = "jmxServiceUrl";
	public static final String REMOTE_HOST = "remoteHost";
	public static final String FIXED_RMI_PORT = "fixedRMIServerPort";
	/**
	 * This port is written into the service URL when fixedRMIServerPort is unset.
	 */
	public static final int DEFAULT_RMI_PORT = 0;
	
	
	public MBeanServerModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		
		setComputed(HOST,new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("RMIRegistry",HOST);
			}});
		setComputed(PORT,new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("RMIRegistry",PORT);
			}});
		setComputed(SERVICE_URL,new ComputedValue() {
			@Override
			public String getValue() {
			    String host = getProperty("RMIRegistry",HOST);
			    String port = getProperty("RMIRegistry",PORT);
			    String proto = getProperty("RMIRegistry",PROTOCOL);
			    String name = getName();
			    String remoteHost = getProperty(REMOTE_HOST, false);
			    // Without remoteHost, the registry host fills both host parts of the URL.
			    if (remoteHost==null) remoteHost = host;
			    int rmiServerPort = DEFAULT_RMI_PORT;
			    String fixedPortStr = getProperty(FIXED_RMI_PORT, false);
			    if(fixedPortStr != null) {
			    	// A non-numeric value makes Integer.valueOf throw NumberFormatException.
			    	rmiServerPort = Integer.valueOf(fixedPortStr);
			    }
			    return "service:jmx:rmi://"+remoteHost+":"+rmiServerPort+"/jndi/"+proto+"://"+host+":"+port+"/"+name;
			}});

		setComputed("java.naming.factory.initial",new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("RMIRegistry","java.naming.factory.initial");
			}});
    	setComputed("java.naming.provider.url",new ComputedValue() {
			@Override
			public String getValue() {
			    String host = getProperty("RMIRegistry",HOST);
			    String port = getProperty("RMIRegistry",PORT);
			    String proto = getProperty("RMIRegistry",PROTOCOL);
			    return proto+"://"+host+":"+port;
			}});
	}



}
