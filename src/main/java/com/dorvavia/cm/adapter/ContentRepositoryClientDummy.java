/*
 * Wraps an existing content repository so it can be passed where a ContentRepositoryClient is
 * expected; only getContentRepository works, and every other method throws
 * UnsupportedOperationException.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.application.Application;
import com.dorvavia.application.ApplicationComponentControl;
import com.dorvavia.application.ConnectionProperties;
import com.dorvavia.application.ConnectionPropertiesConfigurationException;
import com.dorvavia.application.IllegalApplicationStateException;
import com.dorvavia.application.InitFailedException;
import com.dorvavia.cm.client.ContentRepositoryClient;
import com.dorvavia.service.cm.api.server.ContentRepository;

public class ContentRepositoryClientDummy implements ContentRepositoryClient
{
    private ContentRepository contentRepository;

    public ContentRepositoryClientDummy(ContentRepository contentRepository)
    {
        // The repository is kept as given, without a null check, and getContentRepository returns
        // it unchanged.
        this.contentRepository = contentRepository;
    }

    @Override
    public String getModuleName()
    {
        // Naming, connection properties, init, destroy and control calls are all unsupported, so
        // this dummy cannot go through a client lifecycle.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getComponentName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCompoundName()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void readConnectionProperties(ConnectionProperties connectionProperties)
        throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean init(Application application)
        throws IllegalArgumentException, InitFailedException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean destroy()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ApplicationComponentControl getServiceControl()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentRepository getContentRepository()
    {
        return contentRepository;
    }
}
