package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListProvider;

/**
 * An implementation of a {@link ContentListProvider} which wraps a
 * {@link ContentIdProvider} and returns the ContentList of the object returned
 * by the {@link ContentIdProvider} resolved using an {@link ObjectResolver}.
 */
public class ContentListProviderFromContentId
        implements ContentListProvider
{
    private final ContentIdProvider contentIdProvider;
    private final ObjectResolver objectResolver;

    public ContentListProviderFromContentId(
            ContentIdProvider contentIdProvider,
            ObjectResolver objectResolver) 
    {
        this.contentIdProvider = contentIdProvider;
        this.objectResolver = objectResolver;
    }

    /**
     * The id is fetched and resolved again on every call, so the list returned follows whatever id
     * the provider currently gives.
     */
    public ContentList getContentList() throws CMException
    {
        ContentId contentId = contentIdProvider.getContentId();

        // A null id is handed to the resolver as it is. A resolved object that is not a
        // ContentListProvider fails with ClassCastException.
        ContentListProvider contentListProvider = (ContentListProvider) objectResolver.get(contentId);

        // A failed resolution becomes a checked error naming the id, instead of being returned as
        // null.
        if (contentListProvider == null) {
            throw new CMException("Unable to get content list from " + contentId
                    + ".");
        }

        return contentListProvider.getContentList();
    }
}
