/*
 * Exposes a single computed host, copied from the EJBContainer module's host key when getValue
 * runs; it registers no port or other key.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class Mx4jManagementGuiModule extends AbstractModule {
	
	public Mx4jManagementGuiModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		setComputed("host", new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("EJBContainer","host");
			}
		});
	}

	
}
