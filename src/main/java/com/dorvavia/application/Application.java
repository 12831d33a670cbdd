package com.dorvavia.application;

import com.dorvavia.management.ManagedBeanRegistry;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An Application is a set of ApplicationComponents.
 */
@PublicApi
public interface Application
{

    /**
     * Get the application's name.
     *
     * @return the application's name. This name is not necessarily unique.
     */
    String getName();

    /**
     * Set the managed bean registry, e.g. the 'target' for the managed beans.
     */
    void setManagedBeanRegistry(ManagedBeanRegistry registry)
            throws IllegalApplicationStateException;

    ManagedBeanRegistry getManagedBeanRegistry();

    /**
     * Like the other setters here, it can throw IllegalApplicationStateException as well as
     * IllegalArgumentException.
     */
    void setHostname(Hostname hostname) throws IllegalApplicationStateException,
            IllegalArgumentException;

    Hostname getHostname();

    /**
     * Add an ApplicationComponent.
     *
     * @throws IllegalArgumentException
     *             if applicationComponent is null.
     * @throws IllegalArgumentException
     *             if an ApplicationComponent with the same compund name has already been set.
     */
    void addApplicationComponent(ApplicationComponent applicationComponent)
            throws IllegalApplicationStateException, IllegalArgumentException;

    /**
     * Set the array of ApplicationComponents.
     *
     * @throws IllegalArgumentException
     *             if some of the components are null or if multiple components have the same
     *             compound name.
     */
    void setApplicationComponents(ApplicationComponent[] applicationComponents)
            throws IllegalApplicationStateException, IllegalArgumentException;

    /**
     * Get a particular ApplicationComponent.
     *
     * @param compoundName
     *            the ApplicationComponent's compound name, which is the module name and the
     *            ApplicationComponent's name joined together by '_'.
     */
    ApplicationComponent getApplicationComponent(String compoundName);

    /**
     * Get the preferred application component of the given type.
     *
     * @see #getApplicationComponent(String)
     */
    <T> T getPreferredApplicationComponent(Class<T> type)
            throws IllegalApplicationStateException;

    /**
     * A component's init() looks itself up by compound name and fails unless the application
     * returns that same instance.
     */
    ApplicationComponent[] getApplicationComponents();

    /**
     * Unlike setConnectionProperties, this also declares
     * ConnectionPropertiesConfigurationException, matching
     * ApplicationComponent.readConnectionProperties.
     */
    void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, IllegalArgumentException,
            ConnectionPropertiesConfigurationException;

    /**
     * Set the connection properties.
     *
     * @param connectionProperties
     *            the connection properties to use.
     */
    void setConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, IllegalArgumentException;

    /**
     * Initializes the application.
     */
    void init() throws IllegalArgumentException, InitFailedException;

    /**
     * Signals the application to shutdown.
     */
    void destroy();

    /**
     * Control for the application as a whole, separate from each component's
     * ApplicationComponentControl.
     */
    ServiceControl getServiceControl();

    // ---- Operation ----

    /**
     * Realize the current status on all subordinate ApplicationComponents.
     *
     * @return the application status code
     * @see com.dorvavia.application.ApplicationComponentControl#realizeStatus()
     */
    int realizeStatus();

    void triggerHeartbeat();
}
