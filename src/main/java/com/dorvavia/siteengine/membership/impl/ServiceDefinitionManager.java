/*
 * Declares lookups keyed by a service definition id: resolving its configured class, registering a
 * model type for it, creating an instance of it, and reporting whether the service is enabled.
 */
package com.dorvavia.siteengine.membership.impl;

import com.dorvavia.cm.client.CMException;

public interface ServiceDefinitionManager
{
    public void ensuredModelTypeRegistered(String serviceDefinitionName)
        throws CMException, ClassNotFoundException;

    public Object newDataBeanInstance(String serviceDefinitionName)
        throws InstantiationException, IllegalAccessException,
        ClassNotFoundException, CMException;

    public Class getServiceDefinitionClass(String serviceDefinitionName)
        throws CMException, ClassNotFoundException;

    public boolean isServiceEnabled(String serviceDefinitionId);
}
