/*
 * Registers contextRoot and warSrcDir as computed values that read the keys of the same names from
 * the DorvaviaDispatcher module, and each lookup runs when getValue is called.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class DorvaviaFrontDispatcherModule extends AbstractModule {

	public static final String CONTEXT_ROOT = "contextRoot";
	public static final String WAR_SRC_DIR = "warSrcDir";
	
	public DorvaviaFrontDispatcherModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
		setComputed(CONTEXT_ROOT, new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty("DorvaviaDispatcher", CONTEXT_ROOT);
			}
		});
		
		setComputed(WAR_SRC_DIR, new ComputedValue() {
			@Override
			public String getValue() {
				// Unlike contextRoot, this passes false, so warSrcDir is looked up with the
				// optional flag.
				return getProperty("DorvaviaDispatcher", WAR_SRC_DIR, false);
			}
		});
	}

}
