/*
 * Builds managed bean names for an application's components and registers or unregisters beans in
 * that application's registry. createManagedBeanName produces the name that callers pass to
 * registerManagedBean and later to unregisterManagedBean for the same bean. Failures while
 * registering reach the caller. Failures while unregistering are logged as warnings and reported
 * as false.
 */
package com.dorvavia.application;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.ManagedBeanName;
import com.dorvavia.management.StandardManagedBeanName;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class to register/unregister managed beans in an application.
 */
public class ApplicationComponentMBeanHelper {
    private static final Logger LOG = LogUtil.getLog();

    public ApplicationComponentMBeanHelper() {
    }

    /**
     * The host, application, module and component keys are always set. The detailLevel, group and
     * name keys are added only when the bean returns a non-null value for them. For example, a
     * bean with group null and name "stats" gets a name key but no group key.
     */
    public ManagedBeanName createManagedBeanName(Application application,
                                                 String moduleName,
                                                 String componentName,
                                                 DescriptiveManagedBean descriptiveManagedBean) {
        StandardManagedBeanName name = new StandardManagedBeanName();
        // Uses the hostname without its domain, so beans on hosts that differ only in domain get
        // the same host value.
        name.set("host", application.getHostname().getDomainlessHostname());
        name.set("application", application.getName());
        name.set("module", moduleName);
        name.set("component", componentName);
        if (null != descriptiveManagedBean.getDetailLevel()) {
            name.set("detailLevel", descriptiveManagedBean.getDetailLevel()
                    .toString());
        }
        if (null != descriptiveManagedBean.getGroup()) {
            name.set("group", descriptiveManagedBean.getGroup());
        }
        if (null != descriptiveManagedBean.getName()) {
            name.set("name", descriptiveManagedBean.getName());
        }
        return name;
    }

    /**
     * The registry receives the bean's implementer together with its declared interface. Any
     * exception from the registry propagates, and in that case nothing is logged.
     */
    public void registerManagedBean(ManagedBeanName name,
                                    DescriptiveManagedBean descriptiveManagedBean,
                                    Application application) throws Exception {
        application.getManagedBeanRegistry().registerManagedBean(name,
                descriptiveManagedBean.getImplementer(),
                descriptiveManagedBean.getInterface());
        // Logged at FINE only after the registry call returned normally.
        LOG.fine("Registred '" + descriptiveManagedBean + "' with name '"
                + name + "'.");
    }

    /**
     * Unregister a managed bean.
     * 
     * @return If the managed bean was unregistered.
     */
    public boolean unregisterManagedBean(ManagedBeanName name,
                                         DescriptiveManagedBean descriptiveManagedBean,
                                         Application application) {
        try {
            application.getManagedBeanRegistry().unregisterManagedBean(name);
            LOG.fine("Unregistred '" + descriptiveManagedBean
                    + "' with name '" + name + "'.");
            return true;
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not unregister managed bean with "
                    + "name '" + name + "', skipping", e);
            return false;
        }
    }
}
