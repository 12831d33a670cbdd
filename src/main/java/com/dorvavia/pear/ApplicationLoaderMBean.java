/*
 * Management interface for ApplicationLoader: set the config name, then start and stop the
 * application it names.
 */
package com.dorvavia.pear;

import com.dorvavia.pear.management.MBean;

public interface ApplicationLoaderMBean extends MBean {
	public void setApplicationConfig(String config);
	
	public String getApplicationConfig();
	
    public void start() throws Exception;
    
    public void stop() throws Exception;
}
