package com.dorvavia.cm.client;

/**
 * Provides access to a CM client.
 */
public interface CmClientProvider
{
    /**
     * Returns the CM client this provider gives access to.
     */
    public CmClient getCmClient();
}
