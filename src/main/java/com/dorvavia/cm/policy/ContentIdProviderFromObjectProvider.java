package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.cache.ObjectProvider;

/**
 * Implementation of a {@link ContentIdProvider} which wraps an
 * {@link ObjectProvider} and returns the objects from the
 * {@link ObjectProvider} as {@link ContentId}s.
 * 
 */
public class ContentIdProviderFromObjectProvider
        implements ContentIdProvider
{
    private final ObjectProvider objectProvider;

    public ContentIdProviderFromObjectProvider(ObjectProvider objectProvider) 
    {
        this.objectProvider = objectProvider;
    }

    public ContentId getContentId()    
    {
        // The cast fails with ClassCastException if the provider yields anything other than a
        // ContentId. A null passes through the cast as null.
        return (ContentId) objectProvider.fetch();
    }
}
