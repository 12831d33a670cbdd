/*
 * Creates an AdapterContextImpl for each CMSubject, but every context shares one model domain and
 * one AspectUtil, both built lazily on first use and then cached. The setters must run before the
 * first newAdapterContext call: both lazy builds read the main repository, and the security
 * provider and repository major are copied into the cached AspectUtil. Synchronized methods ensure
 * concurrent first calls build each shared object only once.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.cm.AdapterExternalContentId;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ContentRepositoryProvider;
import com.dorvavia.content.integration.AdapterContentId;
import com.dorvavia.content.integration.StringConverterContentIdString;
import com.dorvavia.content.integration.StringConverterContentIdWithTypeString;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.model.pojo.ModelTypeContentId;
import com.dorvavia.model.pojo.cm.ModelDomainServiceContentFactory;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.server.ContentRepository;

/**
 * Factory for contexts used by content and file adapters.
 */
public class AdapterContextFactory {
    /**
     * Passed to AspectUtil as its adapter major; read only when that AspectUtil is first built.
     */
    private int _repositoryMajor;

    private ContentRepositoryProvider _mainRepository;

    private ModelDomainWithCaller _modelDomain;

    /**
     * Built on first use and then handed to every context this factory returns.
     */
    private AspectUtil _contentIdAdapterService;

    private SecurityIdProvider _securityIdProvider;

    public void setSecurityIdProvider(SecurityIdProvider securityIdProvider) {
        this._securityIdProvider = securityIdProvider;
    }

    /**
     * The subject is stored on the context but only becomes the model domain's caller when setUp
     * is called on the returned context.
     */
    public synchronized AdapterContextImpl newAdapterContext(CMSubject subject) {
        AdapterContextImpl adapterContext = new AdapterContextImpl(subject);

        adapterContext.setContentIdAdapter(getContentIdAdapterService());

        ModelDomainWithCaller modelDomain = getModelDomain();

        adapterContext.setModelDomain(modelDomain);

        return adapterContext;
    }

    /**
     * On the first call it creates the domain and registers five content-id model types: ContentId
     * and AdapterContentId get the with-type string converter, ExternalContentId and
     * VersionedContentId the plain one, and AdapterExternalContentId none.
     */
    private synchronized ModelDomainWithCaller getModelDomain() {
        if (_modelDomain == null) {
            _modelDomain = ModelDomainServiceContentFactory.createModelDomain(
                    "adapter model domain", getContentRepository(), false);

            _modelDomain.addModelType(new ModelTypeContentId(_modelDomain,
                    null, ContentId.class, new StringConverterContentIdWithTypeString()));

            _modelDomain.addModelType(new ModelTypeContentId(_modelDomain,
                    null, AdapterContentId.class, new StringConverterContentIdWithTypeString()));

            _modelDomain.addModelType(new ModelTypeContentId(_modelDomain,
                    null, AdapterExternalContentId.class, null));

            _modelDomain.addModelType(new ModelTypeContentId(_modelDomain,
                    null, ExternalContentId.class, new StringConverterContentIdString()));

            _modelDomain.addModelType(new ModelTypeContentId(_modelDomain,
                    null, VersionedContentId.class, new StringConverterContentIdString()));

        }
        return _modelDomain;
    }

    /**
     * Throws NullPointerException if setMainRepository has not been called.
     */
    private ContentRepository getContentRepository() {
        return _mainRepository.getContentRepository();
    }

    public void setMainRepository(ContentRepositoryProvider mainRepository) {
        _mainRepository = mainRepository;
    }

    /**
     * Only takes effect if called before the AspectUtil is first built, since the value is copied
     * into it then.
     */
    public void setRepositoryMajor(int repositoryMajor) {
        _repositoryMajor = repositoryMajor;
    }

    private synchronized AspectUtil getContentIdAdapterService() {
        if (_contentIdAdapterService == null) {

            // The alias major is looked up by name once; its id is fixed into the cached
            // AspectUtil from then on.
            int aliasMajor = getContentRepository().getMajorService().getMajorByName("AdaptedContentWrapper").getId();

            _contentIdAdapterService = new AspectUtil(getContentRepository()
                    .getContentService(), _securityIdProvider, aliasMajor, _repositoryMajor);
        }

        return _contentIdAdapterService;
    }

}
