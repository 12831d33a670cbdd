/*
 * Adapts a ContentRepositoryClient to ContentHubStatusProvider. The status code and the connected
 * and serving flags are read from the client's service control on every call, so they follow its
 * current state; the product version is always the fixed ProductVersion.CODE constant.
 */
package com.dorvavia.cm.client;

import com.dorvavia.common.ProductVersion;

public class ContentHubStatus implements ContentHubStatusProvider {
    private final ContentRepositoryClient _repositoryClient;

    public ContentHubStatus(ContentRepositoryClient cmClient) {
        _repositoryClient = cmClient;
    }

    @Override
    public ProductVersion getProductVersion() {
        return ProductVersion.CODE;
    }

    @Override
    public int getStatusCode() {
        return _repositoryClient.getServiceControl().getStatusCode();
    }

    @Override
    public boolean isConnected() {
        return _repositoryClient.getServiceControl().isConnected();
    }

    @Override
    public boolean isServing() {
        return _repositoryClient.getServiceControl().isServing();
    }
}
