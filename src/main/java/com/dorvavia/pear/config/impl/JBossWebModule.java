/*
 * Exposes host and port taken from the JBoss module; host keeps its name, while port comes from
 * jboss.tomcat.basePort rather than from a JBoss key called port.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class JBossWebModule extends AbstractModule {
	
	public JBossWebModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		setComputed("host", new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("JBoss", "host");
			}
		});
		setComputed("port", new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("JBoss", "jboss.tomcat.basePort");
			}
		});
	}

}
