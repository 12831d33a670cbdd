/*
 * Lets a component receive the provider of the main content repository.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.cm.client.ContentRepositoryProvider;

public interface MainContentRepositoryAware {
    public void useMainContentRepository(ContentRepositoryProvider repository);
}
