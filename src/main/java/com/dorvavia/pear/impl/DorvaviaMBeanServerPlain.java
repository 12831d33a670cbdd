/*
 * Registers configured MBean objects in a JMX MBeanServer and removes them again on shutdown. The
 * constructor either reuses the first server known to MBeanServerFactory, when createNewServer is
 * false and one exists, or creates its own through createMBeanServer. processObject derives an
 * ObjectName from each object's config and hands it to registerMBean, which records the requested
 * name against the name the server actually used in objectNameMapper. unregisterMBean and stop
 * translate through that map so the server's resolved name is removed. stop releases the server
 * only when externalMBeanServer is false, so a reused server is left running.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.ObjectProcessor;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.management.MBean;
import com.dorvavia.pear.management.impl.ObjectNameHelper;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class DorvaviaMBeanServerPlain implements ObjectProcessor
{
    private static final String CLASS = DorvaviaMBeanServerPlain.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS);
    
    /**
     * Assigned once in the constructor; every register and unregister call goes to this server.
     */
    protected MBeanServer mbeanServer;
    
    /**
     * True only when an existing server was found and reused. stop reads it to decide whether to
     * release the server.
     */
    protected boolean externalMBeanServer = false; 
    
    protected String appName;
    
    /**
     * Read from the "createNewServer" config key. When true, any server already registered with
     * the factory is ignored.
     */
    protected boolean createNewServer = true;
    
    // mapping between external and internal objectnames 
    private Map objectNameMapper;
    
    public DorvaviaMBeanServerPlain(ConfigRead config)
    {
        // Checked once, so the entering and exiting trace calls are either both made or both
        // skipped.
        boolean trace = LOG.isLoggable(Level.FINER); 
        
        if (trace)
        {
            LOG.entering(CLASS, "DorvaviaMBeanServerPlain", config);
        }

        try
        {
            // Collections.synchronizedMap synchronizes each single get, put and remove. The
            // iteration in stop is not covered by that lock.
            objectNameMapper = Collections.synchronizedMap(new HashMap());
            
            createNewServer = config.getBoolean("createNewServer");         
            
            // The application-wide name wins. The config "name" is read only when
            // ApplicationFactory returns null.
            appName = ApplicationFactory.getApplicationName();
            if (appName == null)
            {
                appName = config.getString("name");
            }
            
            if (!createNewServer)
            {
                // A null agent id makes findMBeanServer return every server the factory knows.
                // Only the first is used.
                List servers = MBeanServerFactory.findMBeanServer(null);
                
                if (servers.size() > 0)
                {
                    mbeanServer = (MBeanServer)servers.get(0);
                    externalMBeanServer = true;
                    
                    LOG.logp(Level.INFO, CLASS, "init", 
                            "Got existing MBeanServer: " + mbeanServer);
                }
                else
                {
                    externalMBeanServer = false;
                }
            }

            // Covers both an explicit request for a new server and a reuse attempt that found
            // nothing, so mbeanServer is set whenever construction finishes.
            if (createNewServer || !externalMBeanServer)
            {
                mbeanServer = createMBeanServer();
            }
        }
        catch (ConfigReadException e)
        {
            // Avoid rewrapping an error we have already wrapped
            throw e;
        }
        finally
        {
            if (trace)
            {
                LOG.exiting(CLASS, "DorvaviaMBeanServerRemote");
            }
        }
    }

    public void processObject(Object obj, ConfigRead objConfig)
    {
        LOG.entering(CLASS, "processObject", new Object[] {obj, objConfig});
        
        try
        {
            // Reflection proxies are skipped, such as the JMX client proxies built by
            // MBeanUtil.getModuleMBean, so a remote view is not registered as a local MBean.
            // Objects that are not MBean instances, and MBeans with no config, pass through
            // without any action.
            if (obj instanceof MBean && !Proxy.isProxyClass(obj.getClass()))
            {
                if (objConfig == null)
                {
                    return;
                }
                
                ObjectName on = null;
                
                try
                {
                    on = ObjectNameHelper.getObjectName(objConfig);
                    
                    // A null name from the config means the object is deliberately left
                    // unregistered.
                    if (on != null)
                    {
                        registerMBean(obj, on);
                    }
                }
                catch (JMException e)
                {
                    // JMX registration failures and all other failures are both wrapped as
                    // ConfigReadException. on stays null in the message when getObjectName itself
                    // threw.
                    throw new ConfigReadException("Error registering MBean '" + on + "'", e);
                }
                catch (Exception e)
                {
                    throw new ConfigReadException("Error starting MBean '" + on + "'", e);
                }
            }
        }
        finally
        {
            LOG.exiting(CLASS, "processObject");
        }
    }

    /**
     * The server may register the bean under a different name than the one requested, for example
     * one supplied by MBeanRegistration.preRegister. The requested name is therefore mapped to
     * oi.getObjectName(), and later unregisterMBean calls can keep using the requested name.
     */
    public void registerMBean(Object bean, ObjectName name) throws JMException
    {
        String methodName = "registerMBean";
        
        if (LOG.isLoggable(Level.FINER))
        {
            LOG.entering(CLASS, "registerMBean", new Object[] { bean,
                    name });
        }
        
        try
        {
            ObjectInstance oi = (mbeanServer.registerMBean(bean, name));
        
            ObjectName resolvedName = oi.getObjectName(); 
        
            // Reached only after registerMBean succeeds. A JMException leaves the map unchanged.
            objectNameMapper.put(name, resolvedName);
            
            LOG.logp(Level.INFO, CLASS, methodName, "Registered " + resolvedName);
        }
        finally
        {
            LOG.exiting(CLASS, "registerMBean");
        }
    }
    
    public void unregisterMBean(ObjectName name) throws JMException
    {
        String methodName = "unregisterMBean";
        
        LOG.entering(CLASS, "unregisterMBean", name);
        
        try
        {
            // Names that were never registered through this class are not in the map and are
            // passed to the server as given.
            ObjectName resolvedName = (ObjectName)objectNameMapper.get(name);
            
            if (resolvedName == null)
            {
                resolvedName = name;
            }
            
            mbeanServer.unregisterMBean(resolvedName);
            
            // Removed only after the server call succeeds. On a JMException the entry stays, so
            // stop tries it again.
            objectNameMapper.remove(name);
            
            LOG.logp(Level.INFO, CLASS, methodName, "Unregistered " + resolvedName);
        }
        finally
        {
            LOG.exiting(CLASS, "unregisterMBean");
        }
    }
    
    
    public void stop()
    {
    	LOG.entering(CLASS, "stop");
    	
        try
        {
        	// Walks the resolved names, which are the ones the server actually knows.
        	Iterator names = objectNameMapper.values().iterator();

        	while (names.hasNext())
        	{
        		ObjectName n = (ObjectName)names.next();
        		
        	    try
        	    {
        	        LOG.logp(Level.INFO, CLASS, "stop", "Unregistering " + n);
        	        mbeanServer.unregisterMBean(n);
        		}
        	    catch (JMException e)
        		{
        	        // A failure is only logged, so one bad MBean does not stop the rest from being
        	        // unregistered.
        	        LOG.logp(Level.WARNING, CLASS, "stop", "Could not unregister " + n + ": " + e);      	        
        		}
        	    
        	    // Removing through the iterator is the only safe removal while iterating. Each
        	    // entry goes whether or not the unregister succeeded, so the map is empty
        	    // afterwards.
        	    names.remove();
        	}
        	
            if (!externalMBeanServer)
            {
                LOG.logp(Level.INFO, CLASS, "stop", "Releasing: " + mbeanServer);
                
                MBeanServerFactory.releaseMBeanServer(mbeanServer);
            }
        }
        finally
        {
        	LOG.exiting(CLASS, "stop");
        }
    }    
    
    public MBeanServer getMBeanServer()
    {
        return mbeanServer;
    }
    
    /**
     * Called from the constructor only when no reused server is in use. Subclasses can override it
     * to supply a different server.
     */
    protected MBeanServer createMBeanServer()
    {
        return  MBeanServerFactory.createMBeanServer();
    }
}
