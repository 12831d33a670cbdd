/*
 * Resolves a model from an id computed only when resolveContent runs: the callable is invoked on
 * each call and its result passed to the provider, with any exception from either propagating.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;
import com.dorvavia.model.manager.ModelProvider;

import java.util.concurrent.Callable;

public class LazyEvalContentFromCallableContentId {

    private ModelProvider _provider;
    private Callable<ContentId> _contentId;

    public LazyEvalContentFromCallableContentId(Callable<ContentId> contentId, ModelProvider provider) {
        _provider = provider;
        _contentId = contentId;
    }

    public Model resolveContent() throws Exception {
        return _provider.getModel(_contentId.call());
    }

}
