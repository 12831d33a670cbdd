/*
 * Public UserServiceClient that hands every call to one HttpUserServiceClientInternal created in
 * the constructor, and returns that same object as its service control. The HTTP environment, HTTP
 * config and connection properties reach the internal object through the setters here. init and
 * destroy drive its lifecycle. getUserService hands out the user service proxy only after the
 * internal object's running-state check passes, so callers should run init before asking for the
 * service.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.ejb.user.service.UserService;

/**
 * Connects to the user server via HTTP (instead of RMI).
 * 
 * <p>
 * This implementation will connect through BRAP over HTTP.
 * </p>
 */
public class HttpUserServiceClient implements UserServiceClient
{
    public static final String DEFAULT_MODULE_NAME = "cm";
    public static final String DEFAULT_COMPONENT_NAME = "httpUserServiceClient";
    /**
     * With the defaults this is "cm_httpUserServiceClient".
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME +
            "_" + DEFAULT_COMPONENT_NAME;

    private final HttpUserServiceClientInternal _internal;

    public HttpUserServiceClient()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public HttpUserServiceClient(String moduleName, String componentName)
    {
        // The third argument is the description the internal control carries; module and component
        // names decide the compound name returned below.
        _internal = new HttpUserServiceClientInternal(moduleName,
                componentName,
                "Will not be able to serve when disconnected.");
    }

    public void setHttpEnvironment(HttpEnvironment httpEnvironment)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _internal.setHttpEnvironment(httpEnvironment);
    }

    public HttpEnvironment getHttpEnvironment()
    {
        return _internal.getHttpEnvironment();
    }

    public void setHttpConfig(HttpConfig httpConfig)
            throws IllegalApplicationStateException, IllegalArgumentException
    {
        _internal.setHttpConfig(httpConfig);
    }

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

    public UserService getUserService()
    {
        return _internal.getUserService();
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
     * Returns the delegate itself, so management actions on the control change the same state that
     * init, destroy and getUserService use.
     */
    public ApplicationComponentControl getServiceControl()
    {
        return _internal;
    }

}
