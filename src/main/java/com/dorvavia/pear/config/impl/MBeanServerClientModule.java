/*
 * Supplies JMX client settings. The service URL, naming factory, provider URL and host come from
 * the module named by getPropertyModuleName, while the application and mbean names come from the
 * server-type module alone. Each value is looked up when its getValue runs.
 */
package com.dorvavia.pear.config.impl;

import com.dorvavia.pear.config.AbstractModule;
import com.dorvavia.pear.config.ConfigRead;

public class MBeanServerClientModule extends AbstractModule {

    public MBeanServerClientModule(ConfigRead defaultConfig) {
		super(defaultConfig);
	}

	@Override
	protected void initialize() {
        setComputed("jmxServiceUrl",new ComputedValue() {
            @Override
            public String getValue() {
                return getProperty(getPropertyModuleName(),"jmxServiceUrl");
            }});

	    setComputed("java.naming.factory.initial", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty(getPropertyModuleName(), "java.naming.factory.initial");
			}
		});
		setComputed("java.naming.provider.url", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty(getPropertyModuleName(), "java.naming.provider.url");
			}
		});
		setComputed("mbeanHost", new ComputedValue() {
			@Override
			public String getValue() {
				// This is stored as mbeanHost but read from the host key.
				return getProperty(getPropertyModuleName(), "host");
			}
		});
		setComputed("mbeanApplication", new ComputedValue() {
			@Override
			public String getValue() {
				return getProperty(getServerType(), "name");
			}
		});
		setComputed("mbeanName", new ComputedValue() {
			@Override
			public String getValue() {
				// This is an optional lookup; when mbeanName is absent the name key is used
				// instead, so by default mbeanName and mbeanApplication give the same value.
				String mbeanName = getProperty(getServerType(), "mbeanName", false);
				if(mbeanName == null) {
					mbeanName = getProperty(getServerType(), "name");
				}
				return mbeanName;
			}
		});
	}


    /**
     * Returns the server type, with '.' plus serverNamingType appended when that meta key is set.
     */
    String getPropertyModuleName()
    {
        String moduleName = getServerType();
        String serverNamingModule = metaConfig.getString("serverNamingType",false);
        if (serverNamingModule!=null) {
            moduleName = moduleName+"."+serverNamingModule;
        }
        return moduleName;
    }
}
