/*
 * Carries a newsletter's name, description, content and address providers, originator and batch
 * size from client to server as a serializable bean. The setters store their values without
 * checks, so validation falls to whoever receives the settings.
 */
package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.Serializable;

/**
 * Settings used to create or change a newsletter.
 */
@PublicApi
public class NewsLetterSettings implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    /**
     * For these settings to serialize, the provider instances stored here must themselves be
     * Serializable; otherwise writing the object throws NotSerializableException.
     */
    private ContentProvider contentProvider;
    private AddressProvider addressProvider;
    private String originator;

    /**
     * A negative batch size means the server's default.
     */
    private int batchSize = -1;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ContentProvider getContentProvider()
    {
        return contentProvider;
    }

    public void setContentProvider(ContentProvider contentProvider)
    {
        this.contentProvider = contentProvider;
    }

    public AddressProvider getAddressProvider()
    {
        return addressProvider;
    }

    public void setAddressProvider(AddressProvider addressProvider)
    {
        this.addressProvider = addressProvider;
    }

    public String getOriginator()
    {
        return originator;
    }

    public void setOriginator(String originator)
    {
        this.originator = originator;
    }

    public int getBatchSize()
    {
        return batchSize;
    }

    /**
     * Any value is stored unchecked; 0, for example, is not negative, so it is passed on as the
     * newsletter's own size rather than selecting the default.
     */
    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }
}
