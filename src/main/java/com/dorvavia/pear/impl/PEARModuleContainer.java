/*
 * Wraps one contained module in a startable container whose name, management bean name and
 * optional reconnector thread come from a config section. The constructor reads all flags once.
 * start may look up the application's MBean server, build container services over it and call
 * initContainer, which puts the configured module name into the bean name before calling the
 * parent class. stop destroys the container and stops the reconnector, and getManagedBeans adds
 * the reconnector's bean when there is one. The container-of-containers in this package reads
 * beanName directly to find children by module name.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.jmx.JMXManagedBeanRegistry;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.Startable;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.management.ModuleContainerReconnector;
import com.dorvavia.pear.management.ModuleContainerReconnectorMBean;
import com.dorvavia.pear.management.impl.ObjectNameHelper;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ContainerServices;
import com.dorvavia.service.management.standard.StdContainerServices;
import com.dorvavia.service.management.standard.StdModuleContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * 
 * This module container can encapsulate a contained module (which is also given 
 * as an argument). It can be a service, a service demander, an application module,
 * etc. It also allows for a ModuleContainerReconnector to be used, simply by 
 * setting the attribute 'useReconnectorThread' in the config file when declaring the
 * component.
 *  
 *
 */
public class PEARModuleContainer extends StdModuleContainer implements Startable, PEARModuleContainerMBean {
    private static final String CLASS = PEARModuleContainer.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * Volatile, so reads from other threads, such as the management bean's isRunning(), see the
     * latest value written by start or stop.
     */
    protected volatile boolean isRunning;
    protected final String name;
    protected final boolean useReconnectThread;
    protected final ModuleContainerReconnector reconnector;
    protected final boolean runInitContainer;
    protected StandardManagedBeanName beanName;
    
    public PEARModuleContainer (ConfigRead config, ContainedModule module) throws Exception {
        this.name = config.getString("name");
        useReconnectThread = config.getBoolean("useReconnectorThread");
        // The reconnector exists only when useReconnectorThread is true, and every later use
        // checks the same flag, so a null reconnector is never touched.
        this.reconnector = useReconnectThread ? new ModuleContainerReconnector(config, this) : null;
        this.runInitContainer = config.getBoolean("runInitContainer");
        
        setContainedModule(module);

        // Bean name built from the config; its module key overrides the one a caller passes to
        // initContainer.
        this.beanName = ObjectNameHelper.getManagedBeanName(config);
        moduleContainerMBeanDetailLevel = DetailLevel.TOP_LEVEL_STATUS;
    }
    
    @Override
    public void initContainer(StandardManagedBeanName managedBeanName,
            ContainerServices contServ) throws Exception {

        // Example: the caller passes module=a and the config gave module=b, so a typedClone with
        // module=b goes to the parent. If the config has no module, or both are equal, the
        // caller's name is used as it is.
        String mbnPackage = managedBeanName.get("module");
        String myPackage = beanName.get("module");
        
        if (myPackage != null && !myPackage.equals(mbnPackage)) {
            // the module name set is different in the code than that given in the config,
            // use the latter
            managedBeanName = managedBeanName.typedClone();
            managedBeanName.set("module", myPackage);
        }
        
        super.initContainer(managedBeanName, contServ);
    }
    
    @Override
    public void start() throws Exception {
        LOG.entering(CLASS, "start");
        try {
            // Calling start again once running does nothing.
            if (isRunning) {
                return;
            }
    
            // When runInitContainer is false, start does not initialise the container and only
            // starts the reconnector.
            if (runInitContainer) {
                DorvaviaMBeanServerPlain mbeanServer = null;
                try {
                    Application app = ApplicationFactory.getApplication();
                    // MBeanServer is preferred over MBeanServerPlain. The assignment compiles, so
                    // a DorvaviaMBeanServer is a DorvaviaMBeanServerPlain.
                    if (app.hasMBeanServer()) {
                        mbeanServer = (DorvaviaMBeanServer) ApplicationFactory
                            .getApplication()
                            .getModule("MBeanServer", DorvaviaMBeanServer.class);
                        LOG.finer("Has MBeanServer");
                    } else if (app.hasMBeanServerPlain()) {
                        mbeanServer = (DorvaviaMBeanServerPlain) ApplicationFactory
                            .getApplication()
                            .getModule("MBeanServerPlain", DorvaviaMBeanServerPlain.class);
                        LOG.finer("Has MBeanServerPlain");
                    } else {
                        LOG.info("No MBeanServer in application " + app.getName() + ", can not be managed");
                    }
                } catch (ConfigReadException e) {
                    LOG.info("No MBeanServer, can not be managed: " + e);
                }
        
                // A null registry is passed on when no server was found.
                JMXManagedBeanRegistry managedBeanRegistry = mbeanServer != null ? 
                        new JMXManagedBeanRegistry(mbeanServer.getMBeanServer()) : null;
        
                initContainer(beanName, new StdContainerServices(managedBeanRegistry));
            }
            
            if (useReconnectThread) {
                reconnector.start();
            }
            
            // Set last, so if the lookup, the init or the reconnector start throws, the flag stays
            // false and a later start tries again.
            isRunning = true;
            
        } finally {
            LOG.exiting(CLASS, "start");
        }
    }

    public void stop() throws Exception {
        if (!isRunning) {
            return;
        }
        
        // The finally block clears the flag and stops the reconnector even when destroyContainer
        // throws, and that exception is then rethrown.
        try {
            if (runInitContainer) {
                destroyContainer();
            }
        } finally {
            isRunning = false;

            if (useReconnectThread) {
                reconnector.stop();
            }
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DescriptiveManagedBean[] getManagedBeans() {
        // Example: two descriptions from the parent become an array of three, with the
        // reconnector's bean, at INFO detail, last.
        DescriptiveManagedBean[] descriptions = super.getManagedBeans();
        
        if (useReconnectThread) {
            DescriptiveManagedBean[] extendedDescriptions =
                new DescriptiveManagedBean[descriptions.length + 1];
            
            System.arraycopy(
                descriptions,
                0,
                extendedDescriptions,
                0,
                descriptions.length);
            
            extendedDescriptions[descriptions.length] =
                new StandardDescriptiveManagedBean(
                    ModuleContainerReconnectorMBean.class,
                    reconnector,
                    DetailLevel.INFO,
                    null,
                    "ModuleContainerReconnector");

            descriptions = extendedDescriptions;
        }
        
        return descriptions;
    }

    @Override
    protected StandardDescriptiveManagedBean getMyModuleContainerBeanDescription() {
        // Exposes this object through PEARModuleContainerMBean at the detail level set in the
        // constructor, TOP_LEVEL_STATUS unless it is changed later.
        return new StandardDescriptiveManagedBean(
            PEARModuleContainerMBean.class, this,
            moduleContainerMBeanDetailLevel,
            null,
            "ModuleContainer");
    }
    
    @Override
    public List getContainedModuleNames() {
        // Builds a new list of names from the inherited _modules collection, in its iteration
        // order; the list is empty when there are no modules.
        ArrayList result = new ArrayList();
        
        for (Iterator it = _modules.iterator(); it.hasNext();) {
            ContainedModule child = (ContainedModule) it.next();
            result.add(child.getName());            
        }

        return result;
    }
    
}
