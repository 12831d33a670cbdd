package com.dorvavia.statistics.thinclient;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Application component thin client for the Dorvavia Statistics system.
 * This has same functionality and parameters as regular StatisticsClient,
 * except it always allows connection with the server, since the
 * caches are used locally. Every kind of connection failure with the server
 * triggers local cache search instead.
 * 
 * Do note, however, that this thin client is only for using the statistics
 * data store as a high performance/high availability database, for
 * <strong>reading</strong> purposes.
 * To <strong>write</strong> data into the data store you must set up a regular
 * statistics client for default non-thin client communication with the server.
 *
 */
@PublicApi
public final class StatisticsThinClient implements ApplicationComponent, ThinManagerClient {

    public static final String DEFAULT_MODULE_NAME = "statistics";
    public static final String DEFAULT_COMPONENT_NAME = "thinClient";
    /**
     * Resolves to "statistics_thinClient".
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME
            + "_" + DEFAULT_COMPONENT_NAME;

    private final StatisticsThinClientImpl _impl;

    /**
     * Create with the default component setup.
     */
    public StatisticsThinClient() {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    /**
     * Create with custom component setup.
     */
    public StatisticsThinClient(String moduleName, String componentName)
            throws IllegalArgumentException {
        // The name arguments go straight to the impl. This wrapper keeps no state of its own and
        // delegates every call.
        _impl = new StatisticsThinClientImpl(moduleName, componentName);
    }

    /**
     * Set the server URL.
     */
    public void setServerUrl(StatisticsServerUrl serverUrl) throws IllegalApplicationStateException,
            IllegalArgumentException {
        _impl.setServerUrl(serverUrl);
    }
    
    /**
     * Return the server URL.
     */
    public StatisticsServerUrl getServerUrl() {
        // The impl is created with a StatisticsServerUrl, and setServerUrl here accepts only that
        // type. So the cast holds for values set through this wrapper.
        return (StatisticsServerUrl) _impl.getServerUrl();
    }
    
    /**
     * Set the cache settings to be used.
     */
    public void setCacheSettings(
            com.dorvavia.statistics.client.CacheSettings cacheSettings)
            throws IllegalApplicationStateException, IllegalArgumentException {
        _impl.setCacheSettings(cacheSettings);
    }
    
    /**
     * Return the cache settings that are used.
     * 
     * @return Cache settings.
     */
    public com.dorvavia.statistics.client.CacheSettings getCacheSettings() {
        return _impl.getCacheSettings();
    }
    
    /**
     * Method used for looking up the connection properties for the thin manager.
     * This method is usually called by a thin client setup,
     * so it is not supposed to be used by customers/developers
     * 
     * @param connectionProperties container to read the connection properties from.
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException {
        _impl.readConnectionProperties(connectionProperties);
    }

    /**
     * Get the thin server that can be used for looking up statistics data.
     * Don't keep this thin server reference for a long time, refresh it from
     * the thin client instead.
     */
    public ThinManager getThinManager() throws ApplicationNotRunningException {
        return _impl.getThinManager();
    }

    public String toString() {
        // Identifies the component by its compound name, which also appears in the init error
        // message.
        return getCompoundName();
    }
    
    // --------------- ApplicationComponent Responsibilities -------------------

    public boolean init(Application application) throws IllegalArgumentException,
            InitFailedException {
        // The checks run in order: null first, then that the application returns this very
        // instance under getCompoundName(). The comparison is by identity, not equals, so another
        // object registered under the same name is rejected.
        if (application == null) {
            throw new IllegalArgumentException("Null application not allowed.");
        }

        if (application.getApplicationComponent(getCompoundName()) != this) {
            throw new IllegalArgumentException(
                    "Application does not contain this ApplicationComponent ('"
                            + this + "').");
        }

        // Initialization is delegated only after both checks pass.
        return _impl.init(application);
    }

    public boolean destroy() {
        return _impl.destroy();
    }

    public String getComponentName() {
        return _impl.getComponentName();
    }

    public String getCompoundName() {
        return _impl.getCompoundName();
    }

    public String getModuleName() {
        return _impl.getModuleName();
    }

    public ApplicationComponentControl getServiceControl() {
        // The impl itself is returned as the control object.
        return _impl;
    }

}
