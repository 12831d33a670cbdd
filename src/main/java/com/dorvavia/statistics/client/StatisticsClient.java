/*
 * Exposes a statistics client as an application component by forwarding nearly every call to one
 * StatisticsClientImpl built in the constructor, which holds the server URL, cache settings, state
 * and managers. Its only logic of its own is in init, which checks that the given application
 * holds this exact object under its compound name before letting the impl initialize. The setters
 * and readConnectionProperties declare IllegalApplicationStateException and the manager getters
 * ApplicationNotRunningException, so whether they succeed depends on the impl's state.
 * getServiceControl hands out the impl itself for lifecycle control.
 */
package com.dorvavia.statistics.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.statistics.pageviews.PageViewsManager;
import com.dorvavia.statistics.thinclient.ThinManager;
import com.dorvavia.statistics.thinclient.ThinManagerClient;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Application component giving access to the Statistics Server through a
 * {@link ThinManager} and to page views through a {@link PageViewsManager}.
 * All work is delegated to a {@link StatisticsClientImpl}.
 */
@PublicApi
public class StatisticsClient
    implements ThinManagerClient, StatisticsViewClient, ApplicationComponent
{
    public static final String DEFAULT_MODULE_NAME = "statistics";
    public static final String DEFAULT_COMPONENT_NAME = "client";
    public static final String DEFAULT_COMPOUND_NAME = "statistics_client";

    /**
     * The single delegate; it is final and created in every constructor, so it is never null once
     * construction finishes.
     */
    private final StatisticsClientImpl _impl;

    public StatisticsClient()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public StatisticsClient(String moduleName, String componentName)
        throws IllegalArgumentException
    {
        _impl = new StatisticsClientImpl(moduleName, componentName);
    }


    public void setServerUrl(StatisticsServerUrl serverUrl)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setServerUrl(serverUrl);
    }

    public StatisticsServerUrl getServerUrl()
    {
        // Cast back from the impl's return type; the impl is constructed with a
        // StatisticsServerUrl and this class's setter only accepts that type.
        return (StatisticsServerUrl)_impl.getServerUrl();
    }

    public void setCacheSettings(CacheSettings cacheSettings)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        _impl.setCacheSettings(cacheSettings);
    }

    public CacheSettings getCacheSettings()
    {
        return _impl.getCacheSettings();
    }

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException,
        ConnectionPropertiesConfigurationException
    {
        _impl.readConnectionProperties(connectionProperties);
    }

    @Override
    public ThinManager getThinManager()
        throws ApplicationNotRunningException
    {
        return _impl.getThinManager();
    }

    @Override
    public PageViewsManager getPageViewsManager()
        throws ApplicationNotRunningException
    {
        return _impl.getPageViewsManager();
    }

    @Override
    public String toString()
    {
        // Returning the compound name means the error message built in init, and any other string
        // use, shows the component's registry name.
        return getCompoundName();
    }

    @Override
    public boolean init(Application application)
        throws IllegalArgumentException, InitFailedException
    {
        if(application == null)
        {
            throw new IllegalArgumentException("Null application not allowed.");
        }
        // Identity comparison, not equals: a different component registered under the same
        // compound name is rejected.
        if(application.getApplicationComponent(getCompoundName()) != this)
        {
            throw new IllegalArgumentException(
                "Application does not contain this ApplicationComponent ('" + this + "').");
        }
        return _impl.init(application);
    }

    @Override
    public boolean destroy()
    {
        return _impl.destroy();
    }

    @Override
    public String getComponentName()
    {
        return _impl.getComponentName();
    }

    @Override
    public String getCompoundName()
    {
        return _impl.getCompoundName();
    }

    @Override
    public String getModuleName()
    {
        return _impl.getModuleName();
    }

    @Override
    public ApplicationComponentControl getServiceControl()
    {
        // Exposes the delegate itself, so lifecycle calls made through this control act on the
        // same state that this wrapper's getters read.
        return _impl;
    }

}
