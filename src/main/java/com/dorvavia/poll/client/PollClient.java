package com.dorvavia.poll.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.statistics.client.CacheSettings;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The <code>PollClient</code> is the application component
 * giving access to the poll server.
 */
@PublicApi
public final class PollClient
    implements ApplicationComponent
{
    /**
     * Module and component names used by the no-argument constructor.
     */
    public static final String DEFAULT_MODULE_NAME = "poll";
    
    public static final String DEFAULT_COMPONENT_NAME = "client";

    /**
     * Default compound name. init() checks that the application holds this component under its
     * compound name.
     */
    public static final String DEFAULT_COMPOUND_NAME = "poll_client";

    /**
     * Every operation and all state are delegated to this implementation. It is also returned as
     * the service control.
     */
    private final PollClientImpl _impl;

    public PollClient()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public PollClient(String moduleName, String componentName)
        throws IllegalArgumentException
    {
        _impl = new PollClientImpl(moduleName, componentName);
    }

    /**
     * Set the server url for the poll server this client will connect to.
     * 
     * @param serverUrl
     *            The serverUrl to set.
     * @throws IllegalApplicationStateException
     *             If this client is already initialized.
     */
    public void setServerUrl(PollServerUrl serverUrl)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setServerUrl(serverUrl);
    }

    /**
     * Get the server url that this client will connect to.
     * 
     * @return The ServerUrl.
     */
    public PollServerUrl getServerUrl()
    {
        // The cast holds for URLs from this facade. The implementation starts with a
        // PollServerUrl, and setServerUrl here accepts only PollServerUrl.
        return (PollServerUrl) _impl.getServerUrl();
    }

    /**
     * Set the <code>CacheSettings</code> that determines the cache behaviour of
     * this Poll client.
     */
    public void setCacheSettings(CacheSettings cacheSettings)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setCacheSettings(cacheSettings);
    }

    /**
     * Get the <code>CacheSettings</code> that determines the cache behaviour
     * of this Poll client.
     */
    public CacheSettings getCacheSettings()
    {
        return _impl.getCacheSettings();
    }

    /**
     * {@inheritDoc}
     */
    public void readConnectionProperties(
        ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        _impl.readConnectionProperties(connectionProperties);
    }

    /**
     * Get the <code>PollManager</code> that can be used to interact with
     * the poll server of this Poll client.
     * 
     * @return The <code>PollManager</code>.
     * 
     * @throws ApplicationNotRunningException
     *             If this client is not running.
     */
    public PollManager getPollManager()
        throws ApplicationNotRunningException
    {
        return _impl.getPollManager();
    }

    /**
     * Get the <code>ThinManager</code> in use by this PollClient.
     * 
     * @return The <code>ThinManager</code>.
     */
    public ThinManager getThinManager()
    {
        return _impl.getThinManager();
    }

    /**
     * Get a textual representation of this component.
     * 
     * @return The string representation of this component.
     */
    public String toString()
    {
        // The compound name appears in the init error message below.
        return getCompoundName();
    }

    /**
     * Initialize this component.
     * 
     * @param application
     *            The application that this client will be running within.
     * @return <code>true</code> iff the init was successful.
     * @throws IllegalArgumentException
     *             If the application was <code>null</code> or if it does not
     *             contain this <code>ApplicationComponent</code>.
     * @throws InitFailedException
     *             If the client failed to initialize.
     */
    public boolean init(Application application)
        throws IllegalArgumentException, InitFailedException
    {
        // Both checks run before any initialization happens, so a rejected call leaves the
        // implementation untouched.
        if (application == null)
        {
            throw new IllegalArgumentException("Null application not allowed.");
        }
        else if (application.getApplicationComponent(getCompoundName()) != this)
        {
            throw new IllegalArgumentException("Application does not contain "
                                               + "this ApplicationComponent ('"
                                               + this + "').");
        }

        return _impl.init(application);
    }

    /**
     * De-initialize this component.
     * 
     * @return <code>true</code> iff the de-initialization was successful.
     */
    public boolean destroy()
    {
        return _impl.destroy();
    }

    public String getComponentName()
    {
        return _impl.getComponentName();
    }

    public String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    public String getModuleName()
    {
        return _impl.getModuleName();
    }

    public ApplicationComponentControl getServiceControl()
    {
        // The implementation, not this facade, controls the service lifecycle.
        return _impl;
    }
}
