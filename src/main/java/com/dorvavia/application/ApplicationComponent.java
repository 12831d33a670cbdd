package com.dorvavia.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * An ApplicationComponent is a part of an application that is managed :
 *
 * <ul>
 * <li>Initialized by the Application.</li>
 * <li>Started by the Application.</li>
 * <li>Provides configurable/managable properties.
 * </ul>
 *
 * An ApplicationComponent can be a Service, a Connector or any other bean.
 *
 */
@PublicApi
public interface ApplicationComponent
{
    /**
     * The module this component belongs to.
     */
    String getModuleName();

    /**
     * The component's name within the module. The combination of {@link #getModuleName()} and this
     * component name must be unique within the application.
     */
    String getComponentName();

    /**
     * The concatenation of {@link #getModuleName()} and {@link #getComponentName()}.
     */
    String getCompoundName();

    /**
     * Tells the ApplicationComponent that {@link ConnectionProperties} has changed.
     *
     * @throws IllegalApplicationStateException if the ApplicationComponent already has been running.
     */
    void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException;

    /**
     * Initialize the ApplicationComponent. A {@link ApplicationComponent} should not expect that
     * this method is called but only that {@link #destroy()} is called to cleanup any resources the
     * {@link ApplicationComponent} might have acquired.
     *
     * @return true if this method did anything, false otherwise.
     */
    boolean init(Application application) throws IllegalArgumentException, InitFailedException;

    /**
     * Close all files, sockets, connections, listeners and other resources held by this component.
     * This component might still be referenced by the external part of the system and methods might
     * be called but they should not cause exceptions/failures.
     *
     * @return true if this method did anything, false otherwise.
     */
    boolean destroy();

    /**
     * AbstractApplicationComponent returns its ApplicationComponentImpl here.
     * ApplicationComponentImpl.init() compares this value by identity to confirm that the
     * application holds this component.
     */
    ApplicationComponentControl getServiceControl();
}
