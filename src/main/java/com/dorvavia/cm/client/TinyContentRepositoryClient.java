/*
 * Exposes a locally built content repository as an application component by passing every call to
 * a TinyContentRepositoryClientInternal created in the constructor. Settings go in through
 * setTinySettings before init. Init and destroy drive the inner component's lifecycle, and
 * getContentRepository hands out the repository that init built. The inner object is also the
 * service control returned to the application, so lifecycle state lives in one place.
 */
package com.dorvavia.cm.client;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponent;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.service.cm.api.server.ContentRepository;

/**
 * A content repository client backed by a private tiny content repository,
 * configured through {@link TinySettings}.
 */
public class TinyContentRepositoryClient implements ContentRepositoryClient,
        ApplicationComponent
{
    public static final String DEFAULT_MODULE_NAME = "cm";
    public static final String DEFAULT_COMPONENT_NAME = "tinyContentRepositoryClient";
    /**
     * With the defaults this is "cm_tinyContentRepositoryClient".
     */
    public static final String DEFAULT_COMPOUND_NAME = DEFAULT_MODULE_NAME + "_"
            + DEFAULT_COMPONENT_NAME;

    private final TinyContentRepositoryClientInternal _internal;

    /**
     * Uses the default module and component names, so the compound name is the default one above.
     */
    public TinyContentRepositoryClient()
    {
        this(DEFAULT_MODULE_NAME, DEFAULT_COMPONENT_NAME);
    }

    public TinyContentRepositoryClient(String moduleName, String componentName)
    {
        // The inner component is created once and kept for the life of this client; every accessor
        // below reads from it.
        _internal = new TinyContentRepositoryClientInternal(moduleName, componentName);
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

    public TinySettings getTinySettings()
    {
        return _internal.getTinySettings();
    }

    public void setTinySettings(TinySettings tinySettings) throws IllegalApplicationStateException,
            IllegalArgumentException
    {
        _internal.setTinySettings(tinySettings);
    }

    /**
     * Connection properties are ignored; all configuration comes from TinySettings.
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException,
            ConnectionPropertiesConfigurationException
    {
        // N/A
    }

    public ContentRepository getContentRepository()
    {
        return _internal.getContentRepository();
    }

    @Override
    public boolean init(Application application) throws IllegalArgumentException,
            InitFailedException
    {
        return _internal.init(application);
    }

    @Override
    public boolean destroy()
    {
        return _internal.destroy();
    }

    /**
     * Returns the same inner object that holds the lifecycle state, so status seen through the
     * control matches what this client's init and destroy changed.
     */
    @Override
    public ApplicationComponentControl getServiceControl()
    {
        return _internal;
    }
}
