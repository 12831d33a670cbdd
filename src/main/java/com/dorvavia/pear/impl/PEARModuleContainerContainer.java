/*
 * Groups module containers under one startable container that is configured like
 * PEARModuleContainer. The constructor reads the name, reconnector and init flags, adds the given
 * containers and registers a reconnect handler with the new-style application; the handler allows
 * connects only while the requested status has its lowest bit set. start finds an MBean server,
 * moves the application's shared set of unmanaged containers into this one, then initialises
 * itself under the config's module name. stop stops serving, disconnects and destroys the
 * container. Children can be looked up by the module name in their config, and their names are
 * exposed for management.
 */
package com.dorvavia.pear.impl;

import com.dorvavia.application.Application;
import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.management.jmx.JMXManagedBeanRegistry;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.Startable;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.pear.management.ModuleContainerReconnector;
import com.dorvavia.pear.management.ModuleContainerReconnectorMBean;
import com.dorvavia.pear.management.impl.ObjectNameHelper;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ContainerServices;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.standard.StdContainerServices;
import com.dorvavia.service.management.standard.StdModuleContainer;
import com.dorvavia.service.management.standard.StdModuleContainerContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This container can hold one or more module containers, be they PEARModuleContainer, 
 * PEARModuleContainerContainer (itself) or even other container implementations.
 */
public class PEARModuleContainerContainer extends StdModuleContainerContainer implements Startable, PEARModuleContainerContainerMBean {
    private static final String CLASS = PEARModuleContainerContainer.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * Read without locking by isRunning(); volatile makes the writes from start and stop visible
     * to other threads.
     */
    protected volatile boolean isRunning;
    protected final String name;
    protected final boolean useReconnectThread;
    protected final ModuleContainerReconnector reconnector;
    protected final boolean runInitContainer;
    protected final StandardManagedBeanName beanName;
    /**
     * Built from this container's module control and registered as an application component; its
     * connect permission follows the requested status.
     */
    protected final NewStyleApplicationReconnectHandler _reconnectHandler;
    
    public PEARModuleContainerContainer (ConfigRead config) throws Exception {
        // An empty array gives a container with no children at first; start may fill it from the
        // unmanaged set.
        this(config, new ModuleContainer[0]);
    }

    public PEARModuleContainerContainer (ConfigRead config, PEARModuleContainer container) throws Exception {
        this(config, new ModuleContainer[] {container});
    }

    public PEARModuleContainerContainer (ConfigRead config, PEARModuleContainerContainer container) throws Exception {
        this(config, new ModuleContainer[] {container});
    }

    /**
     * Each element must be a ModuleContainer, otherwise the cast throws ClassCastException and
     * construction fails.
     */
    public PEARModuleContainerContainer (ConfigRead config, Object[] containers) throws Exception {
        this.name = config.getString("name");
        useReconnectThread = config.getBoolean("useReconnectorThread");
        this.reconnector = useReconnectThread ? new ModuleContainerReconnector(config, this) : null;
        this.runInitContainer = config.getBoolean("runInitContainer");

        for (int i = 0; i < containers.length; i++) {
            addModuleContainer((ModuleContainer) containers[i]);
        }

        this.beanName = ObjectNameHelper.getManagedBeanName(config);

        moduleContainerMBeanDetailLevel = DetailLevel.TOP_LEVEL_STATUS;
        
        // The handler is built before the listener below, which reads it each time the requested
        // status changes.
        Application application = ApplicationFactory.getNewStyleApplication();
        _reconnectHandler = new NewStyleApplicationReconnectHandler(getModuleControl());
        
        // allow connecting only while the lowest status bit is requested
        addRequestedStatusChangeListener(new StatusChangeListener() {
            @Override
            public void statusChange(int statusCode) {
                // Example: status 3 has bit 0 set, so connects are allowed; status 2 gives 2 & 1 =
                // 0, so they are blocked.
                _reconnectHandler.setAllowConnect((statusCode & 1) != 0);
            }
        });

        application.addApplicationComponent(_reconnectHandler);
    }
    
    @Override
    public void initContainer(StandardManagedBeanName managedBeanName,
            ContainerServices contServ) throws Exception {
        // Same rule as in PEARModuleContainer: a non-null module from this container's config
        // replaces the caller's, through a typedClone.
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

    /**
     * Returns the first direct child whose config module name equals packageName, or null when
     * none does. Only the two PEAR container types expose such a name; any other child gets a null
     * pkg and never matches. packageName must be non-null because equals is called on it.
     */
    public StdModuleContainer getContainerByPackage(String packageName) {
        for (Iterator it = getModuleContainerIterator(); it.hasNext();) {
            ModuleContainer mc = (ModuleContainer) it.next();
            
            String pkg = null;

            if (mc instanceof PEARModuleContainer) {
                PEARModuleContainer pmc = (PEARModuleContainer) mc;
                // beanName is a protected field, and it can be read directly because both classes
                // are in this package.
                pkg = pmc.beanName.get("module");
            } else if (mc instanceof PEARModuleContainerContainer) {
                PEARModuleContainerContainer pmcc =
                    (PEARModuleContainerContainer) mc;
                pkg = pmcc.beanName.get("module");
            }

            if (packageName.equals(pkg)) {
                return (StdModuleContainer) mc;
            }
        }
        
        return null;
    }
    
    @Override
    public void start() throws Exception {
        LOG.entering(CLASS, "start");
        try {
            if (isRunning) {
                return;
            }
    
            if (runInitContainer) {
                DorvaviaMBeanServerPlain mbeanServer = null;
                try {
                    com.dorvavia.pear.Application app = ApplicationFactory.getApplication();
                    // Same lookup as in PEARModuleContainer: the full MBeanServer is chosen over
                    // the plain one, and finding neither, or a config read error, leaves the
                    // registry null.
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
        
                JMXManagedBeanRegistry managedBeanRegistry = mbeanServer != null ? 
                        new JMXManagedBeanRegistry(mbeanServer.getMBeanServer()) : null;
        
                // The set is shared through ApplicationFactory, so it is locked while read. Each
                // container is added here and removed from the set, so a later drain by another
                // container will not see it, and the set ends empty.
                Set unmanagedContainers = ApplicationFactory.getUnmanagedContainers();
                
                synchronized(unmanagedContainers) {
                    for (Iterator it = unmanagedContainers.iterator(); it.hasNext(); ) {
                        ModuleContainer mc = (ModuleContainer) it.next();
                        addModuleContainer(mc);
                        it.remove();
                    }
                }
                
                // The containers are adopted before this call, so they already belong to this
                // container when it is initialised.
                initContainer(beanName, new StdContainerServices(managedBeanRegistry));
            }
            
            if (useReconnectThread) {
                reconnector.start();
            }
            
            // Set only after every step above succeeds, so a failed start leaves the flag false
            // and can be retried.
            isRunning = true;            
        } finally {
            LOG.exiting(CLASS, "start");
        }
    }

    public void stop() throws Exception {
        if (!isRunning) {
            return;
        }
        
        try {
            // Serving stops and connections are dropped before the container is destroyed; the
            // finally block still clears the flag and stops the reconnector if any step throws.
            if (runInitContainer) {
                stopServing();
                disconnect();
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
        // Adds the reconnector's bean, at INFO detail, after the parent's beans, as
        // PEARModuleContainer does.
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
        // Registers this object under the container-of-containers interface, so
        // getSubContainerNames is exposed as well.
        return new StandardDescriptiveManagedBean(
            PEARModuleContainerContainerMBean.class, this,
            moduleContainerMBeanDetailLevel,
            null,
            "ModuleContainer");
    }

    @Override
    public List getSubContainerNames() {
        // One name for each container given by getModuleContainerIterator, in its order; the list
        // is empty when there are none.
        ArrayList result = new ArrayList();
        
        for (Iterator it = getModuleContainerIterator(); it.hasNext();) {
            ModuleContainer child = (ModuleContainer) it.next();
            result.add(child.getName());            
        }
        
        return result;
    }

    @Override
    public List getContainedModuleNames() {
        // Names of the modules held in the inherited _modules collection, listed separately from
        // the sub-containers.
        ArrayList result = new ArrayList();
        
        for (Iterator it = _modules.iterator(); it.hasNext();) {
            ContainedModule child = (ContainedModule) it.next();
            result.add(child.getName());            
        }
        
        return result;
    }
    
}
