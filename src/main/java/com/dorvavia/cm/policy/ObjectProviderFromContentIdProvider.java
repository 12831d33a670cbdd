package com.dorvavia.cm.policy;

import com.dorvavia.common.cache.ObjectProvider;

/**
 * Class that provides access to something by providing a ContentId of an object that can resolve that 'something'
 * (for example the content id of a TemplateRenderer policy).
 */
public class ObjectProviderFromContentIdProvider implements ObjectProvider {
    private final ContentIdProvider contentIdProvider;

    public ObjectProviderFromContentIdProvider(ContentIdProvider contentIdProvider) {
        this.contentIdProvider = contentIdProvider;
    }

    @Override
    public Object fetch() {
        // Each fetch returns the provider's current content id, not the object it resolves to.
        // Resolving the id is left to whoever uses the result.
        return contentIdProvider.getContentId();
    }

}
