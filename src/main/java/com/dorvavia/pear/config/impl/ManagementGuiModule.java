/*
 * Adds nothing to JBossWebModule, so it inherits that module's host and port.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.ConfigRead;

public class ManagementGuiModule extends JBossWebModule {
	
	public ManagementGuiModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

}
