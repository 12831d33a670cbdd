/*
 * Public facade that forwards every call to a HttpContentRepositoryClientInternal created in its
 * constructor. Environment and config may be set only before init; the repository is handed out
 * only while the component is running. getServiceControl exposes that same internal component for
 * lifecycle control, so connecting or stopping through it affects this client.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.service.cm.api.server.ContentRepository;

public class HttpContentRepositoryClient
    implements ContentRepositoryClient
{
    public static final String DEFAULT_MODULE_NAME = "cm";
    public static final String DEFAULT_COMPONENT_NAME = "httpContentRepository";
    /**
     * Equals DEFAULT_MODULE_NAME and DEFAULT_COMPONENT_NAME joined by an underscore.
     */
    public static final String DEFAULT_COMPOUND_NAME = "cm_httpContentRepository";

    private final HttpContentRepositoryClientInternal _internal;

    public HttpContentRepositoryClient()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public HttpContentRepositoryClient(String moduleName, String componentName)
    {
        // The description string is passed to the internal component as its control description.
        _internal = new HttpContentRepositoryClientInternal(moduleName,
            componentName, "Will not be able to serve when disconnected.");
    }

    /**
     * @see HttpContentRepositoryClientInternal#setHttpEnvironment
     */
    public void setHttpEnvironment(HttpEnvironment httpEnvironment)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        // Throws IllegalApplicationStateException once the internal component has left the NEW
        // state.
        _internal.setHttpEnvironment(httpEnvironment);
    }

    /**
     * @see HttpContentRepositoryClientInternal#getHttpEnvironment
     */
    public HttpEnvironment getHttpEnvironment()
    {
        return _internal.getHttpEnvironment();
    }

    /**
     * @see HttpContentRepositoryClientInternal#setHttpConfig
     */
    public void setHttpConfig(HttpConfig httpConfig)
        throws IllegalApplicationStateException, IllegalArgumentException
    {
        _internal.setHttpConfig(httpConfig);
    }

    /**
     * @see HttpContentRepositoryClientInternal#getHttpConfig
     */
    public HttpConfig getHttpConfig()
    {
        return _internal.getHttpConfig();
    }

    public String getModuleName()
    {
        return _internal.getModuleName();
    }

    public String getComponentName()
    {
        return _internal.getComponentName();
    }

    public String getCompoundName()
    {
        return _internal.getCompoundName();
    }

    public void readConnectionProperties(
        ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException,
        ConnectionPropertiesConfigurationException
    {
        _internal.readConnectionProperties(connectionProperties);
    }

    public ContentRepository getContentRepository()
    {
        // Requires the internal component to be running; outside that state the call throws
        // instead of returning a repository.
        return _internal.getContentRepository();
    }

    public boolean init(Application application)
        throws IllegalArgumentException, InitFailedException
    {
        return _internal.init(application);
    }

    public boolean destroy()
    {
        return _internal.destroy();
    }

    /**
     * Returns the same internal object this facade delegates to, not a copy or a wrapper.
     */
    public ApplicationComponentControl getServiceControl()
    {
        return _internal;
    }
}
