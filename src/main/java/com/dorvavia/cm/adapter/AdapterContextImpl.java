/*
 * Per-operation context holding the shared AspectUtil and model domain plus the calling subject.
 * setUp makes the subject the model domain's caller and cleanUp clears it again, so the two are
 * meant to bracket each use.
 */
package com.dorvavia.cm.adapter;

import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainWithCaller;
import com.dorvavia.service.cm.api.CMSubject;

/**
 * Standard implementation of the {@link AdapterContext} interface.
 */
public class AdapterContextImpl implements AdapterContext {

    private AspectUtil _contentIdAdapterService;

    private ModelDomainWithCaller _modelDomain;

    private CMSubject _subject;

    public AdapterContextImpl(CMSubject subject) {
        this._subject = subject;
    }

    public void setContentIdAdapter(AspectUtil contentIdAdapterService) {
        this._contentIdAdapterService = contentIdAdapterService;
    }

    @Override
    public AspectUtil getContentAdapter() {
        return _contentIdAdapterService;
    }

    @Override
    public ModelDomain getModelDomain() {
        return _modelDomain;
    }

    public void setModelDomain(ModelDomainWithCaller modelDomain) {
        this._modelDomain = modelDomain;
    }
    
    public void setUp() {
        // The field's declared type already guarantees the interface, so this test fails only when
        // no model domain was set, making setUp a no-op then.
        if (_modelDomain instanceof ModelDomainWithCaller) {
            _modelDomain.setCaller(_subject);
        }
    }

    /**
     * Unlike setUp it has no null check, so it throws NullPointerException if no model domain was
     * set.
     */
    public void cleanUp() {
        _modelDomain.setCaller(null);
    }

}
