/*
 * Resolves a fixed content id to a model through the provider; each resolveContent call asks the
 * provider again, and exceptions propagate.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;
import com.dorvavia.model.manager.ModelProvider;

public class LazyEvalContentFromContentId {

    private ModelProvider _provider;
    private ContentId _contentId;

    public LazyEvalContentFromContentId(ContentId contentId, ModelProvider provider) {
        _provider = provider;
        _contentId = contentId;
    }

    public Model resolveContent() throws Exception {
        return _provider.getModel(_contentId);
    }

}
