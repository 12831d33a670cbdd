/*
 * Supplies the four standard JNDI environment keys, each read from a module whose name
 * getPropertyModuleName builds from the server type and an optional serverNamingType. The module
 * name is recomputed on every getValue call rather than fixed at initialize.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class JNDIClientModule extends AbstractModule {

    public JNDIClientModule(ConfigRead defaultConfig)
    {
        super(defaultConfig);
    }
    
    
    
    @Override
    protected void initialize()
    {
    	setComputed("java.naming.provider.url",new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(getPropertyModuleName(),"java.naming.provider.url");
			}});
    	setComputed("java.naming.factory.initial",new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(getPropertyModuleName(),"java.naming.factory.initial");
			}});
    	setComputed("java.naming.security.principal",new ComputedValue() {
			@Override
			public String getValue() {
			    // Principal and credentials pass false, so they are looked up as optional, unlike
			    // the provider URL and factory.
			    return getProperty(getPropertyModuleName(),"java.naming.security.principal",false);
			}});
    	setComputed("java.naming.security.credentials",new ComputedValue() {
			@Override
			public String getValue() {
			    return getProperty(getPropertyModuleName(),"java.naming.security.credentials",false);
			}});
    }


    /**
     * Builds the lookup module name: the server type alone, or the server type plus '.' plus
     * serverNamingType when that meta key is set; for example, server type X with naming type Y
     * gives X.Y.
     */
    String getPropertyModuleName() {
        String moduleName = getServerType();
        String serverNamingModule = metaConfig.getString("serverNamingType",false);
        if (serverNamingModule!=null) {
            moduleName = moduleName+"."+serverNamingModule;
        }
        return moduleName;
    }

}
