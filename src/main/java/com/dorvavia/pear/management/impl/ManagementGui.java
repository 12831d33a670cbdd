/*
 * Holds the address of a web management console, read from configuration at construction, and the
 * MBeanServer it serves. start and stop do nothing here, so a subclass supplies the actual
 * console, and setMBeanServer has to be called before such a subclass's start uses server.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.net.MalformedURLException;
import java.net.URL;

import javax.management.MBeanServer;

public class ManagementGui
{
    int webPort;
    
    String webHost;
    
    String webPath;
    
    String domainPath;
    
    String mbeanPath;

    URL guiUrl;

    MBeanServer server;
    
    public ManagementGui(ConfigRead config) throws MalformedURLException
    {
        webPort = config.getInt("port");
        webHost = config.getString("host");
        webPath = config.getString("web.path");
        domainPath = config.getString("web.domainPath");
        mbeanPath = config.getString("web.mbeanPath");
        guiUrl = new URL("http://" + webHost + ":" + webPort + webPath);
    }
    
    public void setMBeanServer(MBeanServer server)
    {
        this.server = server;
    }
    
    public void start() throws Exception
    {
    }
    
    public void stop()
    {
    }
    
    public URL getGuiUrl()
    {
        return guiUrl;
    }
  
    public String getDomainPath()
    {
        return domainPath;
    }

    public String getMBeanPath()
    {
        return mbeanPath;
    }       
}
