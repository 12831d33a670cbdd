/*
 * Holds the JMX connection settings read once from a ConfigRead at construction. The service URL
 * and application name are read with the single-argument getString, while user and password are
 * read with the false flag so they may be missing. getCredentials returns null when no user is
 * set, otherwise a two-element array of user then password, and the password may itself be null.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

public class MBeanServerPlainClient {
    protected String jmxUrl;
    protected String appName;
    protected String user;
    protected String password;
    
    public MBeanServerPlainClient(ConfigRead config)
            throws ConfigReadException {
        jmxUrl = config.getString("jmxServiceUrl");
        appName = config.getString("name");
        
        // Credentials is optional.
        user = config.getString("user", false);
        password = config.getString("password", false);
    }
    
    public String getJmxServiceUrl() {
        return jmxUrl;
    }
    
    public String getAppName() {
        return appName;
    }
    
    /**
     * A null result means "no credentials"; a set user with no password gives {user, null}.
     */
    public String[] getCredentials() {
        String[] cred = null;
        if (user != null) {
            cred = new String[]{ user, password };
        }
        
        return cred;
    }
    
}
