/*
 * Keeps all keys of MBeanServerClientModule and registers mbeanName again after them with the same
 * lookup: mbeanName from the server-type module, otherwise its name key.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

public class MBeanClientModule extends MBeanServerClientModule {

	public MBeanClientModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		super.initialize();
		setComputed("mbeanName", new ComputedValue() {
			@Override
			public String getValue() {
				String mbeanName = getProperty(getServerType(), "mbeanName", false);
				if(mbeanName == null) {
					mbeanName = getProperty(getServerType(), "name");
				}
				return mbeanName;
			}
		});
	}

}
