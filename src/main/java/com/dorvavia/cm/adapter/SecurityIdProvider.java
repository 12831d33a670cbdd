/*
 * Resolves the default security content id. The id is either given directly to the constructor, or
 * translated once from an external id through the repository's ContentService as the nobody
 * caller. After that it is cached under the instance lock.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.cm.client.ContentRepositoryProvider;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.standard.StdCMSubject;

/**
 * Provider of the current default security ID, only fetches the external ID
 * once.
 */
public class SecurityIdProvider {

    private ContentRepositoryProvider _contentRepository;

    private String _externalId;

    private ContentId _defaultSecurityId;

    public SecurityIdProvider() {
    }

    public SecurityIdProvider(ContentId stdContentId) {
        this._defaultSecurityId = stdContentId;
    }

    public synchronized ContentId getDefaultSecurityId()
            throws CMSServerException, CMSSecurityException {
        // With the no-argument constructor, setContentRepository and setDefaultSecurityId must
        // both be called before the first request; a null translation is retried on the next call.
        if (_defaultSecurityId == null) {
            ContentService contentService = _contentRepository
                    .getContentRepository().getContentService();

            _defaultSecurityId = contentService.translateExternalId(
                    _externalId, StdCMSubject.NOBODY_CALLER);
        }

        return _defaultSecurityId;
    }

    public void setContentRepository(
            ContentRepositoryProvider contentRepository) {
        this._contentRepository = contentRepository;
    }

    /**
     * Takes effect only while no id has been resolved; after that the cached id is returned
     * unchanged.
     */
    public void setDefaultSecurityId(String externalId) {
        this._externalId = externalId;
    }
}
