/*
 * Registers host, port and the naming factory from the RMIRegistry module, then runs
 * EJBContainerModule's own initialization.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class PEJBModule extends EJBContainerModule {
	
	public PEJBModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
    protected void initialize() {
    	setComputed("host",new AbstractModule.ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("RMIRegistry","host");
			}});
    	setComputed("port",new AbstractModule.ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("RMIRegistry","port");
			}});
    	setComputed("java.naming.factory.initial",new AbstractModule.ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty("RMIRegistry","java.naming.factory.initial");
			}});
    	// This is called last, so any key the parent registers is set after these three, and how
    	// setComputed handles a repeated key decides which value stands.
    	super.initialize();
    }

}
