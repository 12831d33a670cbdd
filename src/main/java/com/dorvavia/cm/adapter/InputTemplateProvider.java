/*
 * Resolves content ids of input templates by translating external id strings through a
 * ContentService as the nobody caller. The default template id is looked up once and cached under
 * the instance lock. Per-type templates, named by a model type's aspectInputTemplate attribute,
 * are translated again on every call. The service is either passed to the constructor or fetched
 * lazily from the provider given to setDefaultRepositoryClient, which must be set before the first
 * lookup when the no-argument constructor is used.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.cm.client.ContentRepositoryProvider;
import com.dorvavia.model.ModelType;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.standard.StdCMSubject;

/**
 * Provider of the default input template, which is currently always
 * p.ModelPolicyAdapterTemplate.
 */
public class InputTemplateProvider {
    
    public static final String POLICY_ADAPTER_TEMPLATE_ID = "p.ModelPolicyAdapterTemplate";

    public static final String ASPECT_INPUT_TEMPLATE = "aspectInputTemplate";

    private ContentRepositoryProvider _contentRepository;

    private ContentId _defaultInputTemplate;

    private ContentService _contentService;

    public InputTemplateProvider() {
    }

    public InputTemplateProvider(ContentService service) {
        _contentService = service;
    }

    public synchronized ContentId getDefaultInputTemplateId()
            throws CMSServerException, CMSSecurityException {
        // A null translation is not cached, so the next call tries again.
        if (_defaultInputTemplate == null) {
            _defaultInputTemplate = getContentService().translateExternalId(
                    POLICY_ADAPTER_TEMPLATE_ID, StdCMSubject.NOBODY_CALLER);
        }

        return _defaultInputTemplate;
    }

    private ContentService getContentService() {
        if (_contentService == null) {
            // Throws NullPointerException if neither a service nor a repository provider was
            // supplied.
            _contentService = _contentRepository.getContentRepository()
                    .getContentService();
        }

        return _contentService;
    }

    public void setDefaultRepositoryClient(
            ContentRepositoryProvider contentRepository) {
        _contentRepository = contentRepository;
    }

    public ContentId getInputTemplateId(ModelType typeOfStoredModel)
            throws CMSServerException, CMSSecurityException {
        // A missing attribute gives null, while a value that is not a String fails the cast below.
        Object templateName = typeOfStoredModel
                .getStaticAttribute(ASPECT_INPUT_TEMPLATE);

        if (templateName != null) {
            return getContentService().translateExternalId(
                    (String) templateName, StdCMSubject.NOBODY_CALLER);
        }
        
        return null;
    }
}
