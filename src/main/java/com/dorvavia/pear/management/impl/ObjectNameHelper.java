/*
 * Builds JMX ObjectNames for managed beans from configuration: a fixed domain, required host and
 * application keys, optional module and component keys, and a name key. getManagedBeanName and
 * getObjectName(config) fill all four groups in that order, while getObjectName(config, name)
 * leaves out the optional keys and uses the caller's name. The local host name, with its domain
 * removed, is looked up once when the class loads and serves as a default host. A
 * ConfigReadException from any lookup is turned into MalformedObjectNameException.
 */
package com.dorvavia.pear.management.impl;

import com.dorvavia.application.Hostname;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ObjectNameHelper
{
    private static String CLASS = ObjectNameHelper.class.getName();
    private static Logger LOG = Logger.getLogger(CLASS);

    public final static String MBEAN_NAME = "mbeanName";

    public final static String DS = ",";

    public final static String EQ = "=";

    /**
     * Stays null if the local host cannot be resolved; fillInRequiredNames then falls through to
     * its other host sources.
     */
    private static String LOCALHOST = null;

    static {
        try {
            // Resolved once per class load; a failure only logs a warning and leaves LOCALHOST
            // null.
            LOCALHOST = new Hostname(InetAddress.getLocalHost().getCanonicalHostName()).getDomainlessHostname();
        } catch (UnknownHostException e) {
            LOG.log(Level.WARNING, "Failed to get localhost's host name", e);
        }        
    }
 
    private ObjectNameHelper()
    {
        // Static methods only
    }

    public static StandardManagedBeanName getManagedBeanName
        (ConfigRead config) throws MalformedObjectNameException
    {
        StandardManagedBeanName on = new StandardManagedBeanName();

        fillInDomain(config, on);
        // With useDefaults true, a missing host or application never throws; each falls back to a
        // default.
        fillInRequiredNames(config, on, true);
        fillInOptionalNames(config, on, true);
        fillInName(config, on);

        return on;
    }

    public static void fillInDomain(ConfigRead config, StandardManagedBeanName on)
        throws MalformedObjectNameException
    {
        on.set("domain", "com.dorvavia");
    }

    public static void fillInRequiredNames(ConfigRead config,
        StandardManagedBeanName on, boolean useDefaults) throws MalformedObjectNameException
    {
        LOG.entering(CLASS, "fillInRequiredNames", new Object[]{config, on, Boolean.valueOf(useDefaults)});
        
        try {
            // Look for a host
        	String host = config.getString("mbeanHost", false);
            // Host order: mbeanHost, then (with useDefaults) the local host name, then host, then
            // (with useDefaults) the default config host. E.g. with useDefaults true and no
            // mbeanHost, the local name wins even when host is set, so host is read only if the
            // local lookup failed. With useDefaults false and neither key set, this throws.
            if(host==null && useDefaults) {
            	host = LOCALHOST;
            }
        	            
            if (host == null) {
                host = config.getString("host", false);
            }

            if (host == null) {
                // Ok, we give up
                if (!useDefaults) {
                    throw new MalformedObjectNameException("No host part available");
                }
                host = ApplicationFactory.getDefaultConfigHost();
            }

            on.set("host", host);

            // When mbeanApplication is absent, useDefaults takes the application name from
            // ApplicationFactory; without useDefaults, the absence throws.
            String app = config.getString("mbeanApplication", false);

            if (app == null) {
                if (!useDefaults) {
                    throw new MalformedObjectNameException("No application  part available");                    
                }
                app = ApplicationFactory.getApplicationName();
            }

            on.set("application", app);
        }
        catch (ConfigReadException e) {
            throw new MalformedObjectNameException("No name available " + e);
        } finally {
            LOG.exiting(CLASS, "fillInRequiredNames", on);
        }
    }

    public static void fillInOptionalNames(ConfigRead config,
            StandardManagedBeanName on, 
            boolean useDefaults) throws MalformedObjectNameException
    {
        LOG.entering(CLASS, "fillInOptionalNames", new Object[]{config, on, Boolean.valueOf(useDefaults)});

        try {
            // Fall back to the package given by the meta section
            String pack = config.getString("package", false);
            // The top-level package key wins, and meta.package is used only when it is absent. A
            // top-level value of ROOT means no module key at all; only the top-level value is
            // compared with ROOT.
            if(pack == null) {
            	pack = config.getSubConfig("meta").getString("package", false);            
            } else if("ROOT".equals(pack)) {
            	pack = null;
            }
            
            if(pack!=null) {
                on.set("module", pack);
            }                
                        
            String subPack = config.getString("subPackage", false);

            // component is added only when subPackage is set; otherwise the name has no component
            // key.
            if(subPack!=null) {
                on.set("component", subPack);
            }
        } catch (ConfigReadException e) {
            throw new MalformedObjectNameException("No name available " + e);
        } finally {
            LOG.exiting(CLASS, "fillInOptionalNames", on);
        }
    }

    public static void fillInName(ConfigRead config, StandardManagedBeanName on)
            throws MalformedObjectNameException
    {
        LOG.entering(CLASS, "fillInName", new Object[]{config, on});
        
        try {
            // Name order: dorvavia.config.mbeanName, then mbeanName, then name. Only the last is
            // read without the false flag, so when all three are missing the failure arrives as
            // ConfigReadException and leaves as MalformedObjectNameException.
            ConfigRead bootConfig = config.getSubConfig("dorvavia.config");
            
            String mbeanName = bootConfig.getString(MBEAN_NAME, false);

            if (mbeanName==null) {
                mbeanName = config.getString(MBEAN_NAME, false);                
            }
            
            if(mbeanName==null) {
                // Fall back to the plain name
                mbeanName = config.getString("name");
            }
            
            on.set("name", mbeanName);            
        } catch (ConfigReadException e) {
            throw new MalformedObjectNameException("No name available " + e);
            
        } finally {
            LOG.exiting(CLASS, "fillInName", on);
        }        
    
    }
    
    public static ObjectName getObjectName(ConfigRead config, 
            String name) throws MalformedObjectNameException
    {
        StandardManagedBeanName on = new StandardManagedBeanName();

        fillInDomain(config, on);
        fillInRequiredNames(config, on, true);        
        // The caller's name stands in for the configured one, and module and component are left
        // out.
        on.set("name", name);
        
        // The filled name is parsed again from its text form, so an invalid value shows up here as
        // MalformedObjectNameException.
        return new ObjectName(on.toString());
    }
    
    public static ObjectName getObjectName(ConfigRead config) throws MalformedObjectNameException
    {
        LOG.entering(CLASS, "getObjectName", config);

        ObjectName oName = null;
        
        try {
            StandardManagedBeanName on = getManagedBeanName(config);
            oName = new ObjectName(on.toString());
            return oName;
        } catch (ConfigReadException e) {
            throw new MalformedObjectNameException("No name available " + e);
        } finally {
            LOG.exiting(CLASS, "getObjectName", oName);
        }
    }
}
