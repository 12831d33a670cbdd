/*
 * Holds the adapting repository that the client component reads when it initializes. The copy
 * constructor copies only the reference, so a copy and its original share one repository object.
 */
package com.dorvavia.cm.client;

import com.dorvavia.cm.adapter.ContentRepositoryAdapting;
import com.dorvavia.config.ConfigUtil;

public class AdaptingRepositoryClientSettings {
    private ContentRepositoryAdapting _repository;

    public AdaptingRepositoryClientSettings() {
    }

    public AdaptingRepositoryClientSettings(AdaptingRepositoryClientSettings adaptingRepositorySettings) {
        ConfigUtil.checkNotNullParam(adaptingRepositorySettings, "adaptingRepositorySettings");

        if (adaptingRepositorySettings._repository != null) {
            setRepository(adaptingRepositorySettings._repository);
        }
    }

    public ContentRepositoryAdapting getRepository() {
        return _repository;
    }

    public void setRepository(ContentRepositoryAdapting repository) {
        this._repository = repository;
    }

    @Override
    public String toString() {
        // An empty instance prints as "<AdaptingRepository=null>"; otherwise the repository's own
        // toString is used.
        return "<" + "AdaptingRepository" + "=" + ((_repository == null) ? "null" : _repository) + ">";
    }
}
