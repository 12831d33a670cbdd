package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;

/**
 * Utility class for wrapping other {@link ContentIdFetcher} so that the content
 * id returned is not versioned.
 */
public class ContentIdFetcherUnversioned implements ContentIdFetcher
{
    private final ContentIdFetcher contentIdFetcher;

    public ContentIdFetcherUnversioned(ContentIdFetcher contentIdFetcher)
    {
        this.contentIdFetcher = contentIdFetcher;
    }

    public ContentId getContentId(Content content)
    {
        ContentId contentId = contentIdFetcher.getContentId(content);

        ContentId unversionedContentId;

        // A null from the wrapped fetcher is returned as null rather than causing a failure.
        if (contentId != null) {
            // getContentId() gives the id without its version, which is the purpose of this
            // wrapper.
            unversionedContentId = contentId.getContentId();
        } else {
            unversionedContentId = null;
        }
        
        return unversionedContentId;
    }
}
