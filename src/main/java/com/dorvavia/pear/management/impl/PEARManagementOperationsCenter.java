/*
 * Configures and starts the management center of a process. The constructor reads the web port and
 * name, extends the JNDI URL package prefix system property, and sorts the given modules into an
 * optional console and a list of remote server configurations. setMBeanServer passes the local
 * server to the inherited center and to the console, which uses it when started. start then starts
 * the console, registers each remote server configuration, and hands over to the inherited
 * start(true).
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.impl.MBeanServerPlainClient;
import com.dorvavia.pear.impl.DorvaviaMBeanServer;
import com.dorvavia.service.management.jmx.MBeanServerDelegate;
import com.dorvavia.service.management.jmx.ManagementOperationsCenter;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;

/**
 * The mbean of a PEAR process.
 * 
 */
public class PEARManagementOperationsCenter extends ManagementOperationsCenter
        implements PEARManagementOperationsCenterMBean
{
    private static String CLASS = PEARManagementOperationsCenter.class.getName();
    private static Logger LOG = Logger.getLogger(CLASS);
    
    protected DorvaviaMBeanServer dorvaviaMBeanServer;
    
    protected ManagementGui gui;
    
    /**
     * Holds one MBeanServerDelegate.Config per MBeanServerPlainClient module, in module order;
     * start casts each element to that type.
     */
    protected List clients;
    
    protected int webPort;
    
    protected String name;

    public PEARManagementOperationsCenter(ConfigRead config, ManagementGui gui)
    {
        // Wraps the single console as a one-element module array.
        this(config, new Object[] {gui});
    }
    
    public PEARManagementOperationsCenter(ConfigRead config, Object [] modules)
            throws ConfigReadException
    {
        // Passes null to the base class; settings are read from config here instead.
        super(null); // this class doesn't use the configRead.

        webPort = config.getInt("web.port");        
        name = config.getString("name");
        
        String urlPkgPrefixes = config.getString("java.naming.factory.url.pkgs", false);

        clients = new ArrayList();

        // Configured prefixes are appended after any already set, e.g. an existing a.b and a
        // configured c.d give a.b,c.d. The property is JVM-wide, so every later JNDI lookup in the
        // process sees it.
        if (urlPkgPrefixes != null)
        {
            String presentPkg = System.getProperty("java.naming.factory.url.pkgs");
            if(presentPkg!=null) {
                urlPkgPrefixes = presentPkg + "," + urlPkgPrefixes;
            }
            LOG.finer("Setting java.naming.factory.url.pkgs to " + urlPkgPrefixes);
            System.setProperty("java.naming.factory.url.pkgs", urlPkgPrefixes);
        }
        
        try
        {
            for (int i = 0; i < modules.length; i++)
            {
                Object module = modules[i];
                
                // Modules of any other type are ignored; if several consoles are given, the last
                // one is kept.
                if(module instanceof ManagementGui)
                {
                    gui = (ManagementGui) module;
                }
                else if (module instanceof MBeanServerPlainClient)
                {   
                    MBeanServerPlainClient c = (MBeanServerPlainClient)module;
	                
                    // If building a client's configuration fails, construction ends with
                    // ConfigReadException.
                    clients.add (createConfig(c.getAppName(),  c.getJmxServiceUrl(),  
	                    		c.getCredentials()));
                }                
            }            
        }
        catch (MalformedObjectNameException e)
        {
            throw new ConfigReadException("Could not handle client " + e);
        }        
        catch (MalformedURLException e)
        {
            throw new ConfigReadException("Could not handle client " + e);
            
        }        
    }
    
    public void setMBeanServer(DorvaviaMBeanServer mbeanServer)
    {
        this.dorvaviaMBeanServer = mbeanServer;
        // centerServer is inherited; the console below receives the same local server.
        this.centerServer = dorvaviaMBeanServer.getMBeanServer();
        if(gui!=null) {
            gui.setMBeanServer(centerServer);
        }
    }
    
    public String getName()
    {
        return name;
    }
    
    public ManagementGui getGui()
    {
        return gui;
    }

    public int getWebPort()
    {
        return webPort;
    }

    public String getWebHost()
    {
        // Null until setMBeanServer has been called.
        if (dorvaviaMBeanServer != null)
        {
            return dorvaviaMBeanServer.getHost();
        }
        
        return null;
    }
    
    public void start() throws Exception
    {
        final boolean trace = LOG.isLoggable(Level.FINER);
        if(trace) {
            LOG.entering(CLASS, "start", 
                         new Object[]{clients});
        }
        
        try {
            if(gui!=null) {
                gui.start();
            }
            Iterator ms = clients.iterator();
            
            while (ms.hasNext())
            {
                MBeanServerDelegate.Config conf = 
                	(MBeanServerDelegate.Config) ms.next();

                // Remote servers are registered after the console has started and before the
                // inherited start runs.
                registerServer(conf);
            }
            start(true);
        } finally {
            if(trace) {
                LOG.exiting(CLASS, "start");
            }
        }
    }

    public boolean isRunning()
    {
        // Always reports running, whatever start has done.
        return true;
    }        
}
