package com.dorvavia.cm.client;

import com.dorvavia.service.cm.api.server.ContentRepository;

/**
 * Companion to {@link ContentRepositoryClient}, for receiving a {@link ContentRepository}
 * instance that is uncached.
 */
public interface UncachedContentRepositoryProvider
{
    /**
     * Retrieve the uncached content repository instance.
     * @return an instance of ContentRepository
     */
    public ContentRepository getUncachedContentRepository();
}
