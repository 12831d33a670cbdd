/*
 * Mirrors four JBoss module keys (provider URL, host, port and protocol) under the same names in
 * this module; each is resolved through getProperty when its getValue is called rather than during
 * initialize.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class JBossNamingMonolithicModule extends AbstractModule {
	
	public JBossNamingMonolithicModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		// The key names here match the JBoss keys one for one, so renaming one side alone breaks
		// the mapping.
		setComputed("java.naming.provider.url", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("JBoss", "java.naming.provider.url");
			}
		});
		setComputed("host", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("JBoss", "host");
			}
		});
		setComputed("port", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("JBoss", "port");
			}
		});
		setComputed("protocol", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("JBoss", "protocol");
			}
		});
	}

}
