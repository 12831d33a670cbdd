/*
 * Exposes host and port as computed values copied from the host and port keys of the
 * WebAppContainer module, so this module follows whatever that module is configured with.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class DorvaviaTestClientModule extends AbstractModule {

	/**
	 * This is the module the two lookups read from, not a key of this module.
	 */
	public static final String WEB_APP_CONTAINER = "WebAppContainer";
    public static final String PORT = "port";
    public static final String HOST = "host";
	
	public DorvaviaTestClientModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		setComputed(HOST,new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(WEB_APP_CONTAINER,HOST);
			}});
		setComputed(PORT,new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(WEB_APP_CONTAINER,PORT);
			}});
	}

}
