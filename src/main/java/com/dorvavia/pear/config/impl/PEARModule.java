/*
 * Exposes host and port copied from the MBeanServer module's host and port keys, so this module
 * points wherever the MBean server is configured.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class PEARModule extends AbstractModule {
	public static final String PEAR_HOST = "host";
	public static final String PEAR_PORT = "port";

	public PEARModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		// The lookups run inside getValue, not during initialize.
		setComputed(PEAR_HOST, new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("MBeanServer", "host");
			}
		});

		setComputed(PEAR_PORT, new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("MBeanServer", "port");
			}
		});
	}
}
