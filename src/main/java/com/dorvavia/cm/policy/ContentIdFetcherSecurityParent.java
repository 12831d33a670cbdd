package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;

/**
 * Strategy implementation for getting the security parent of a {@link Content}.
 */
public class ContentIdFetcherSecurityParent implements ContentIdFetcher
{
    public ContentId getContentId(Content content)
    {
        // Returned unchanged. Wrap this fetcher in ContentIdFetcherUnversioned to drop any
        // version.
        return content.getSecurityParentId();
    }
}
