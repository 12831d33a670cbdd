package com.dorvavia.cm.client;

import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A common interface for all API objects able to provide a ContentRepository.
 */
@PublicApi
public interface ContentRepositoryProvider {
    /**
     * Extended by ContentRepositoryClient, which adds the application component contract.
     */
    public ContentRepository getContentRepository();
}
