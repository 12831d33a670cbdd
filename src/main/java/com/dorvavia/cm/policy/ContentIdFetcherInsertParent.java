package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;

/**
 * Strategy implementation for getting the insert parent of a {@link Content}.
 */
public class ContentIdFetcherInsertParent implements ContentIdFetcher
{
    public ContentId getContentId(Content content)
    {
        try {
            return content.getContentReference("dorvavia.Parent", "insertParentId");
        } catch (CMException e) {
            // A read failure is treated like a missing insert parent: null is returned, with no
            // logging.
            return null;
        }
    }
}
