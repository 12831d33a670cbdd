package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.Content;

/**
 * A strategy for getting a content id from a Content. Used when resolving policies
 * to decide which content to use to decide which policy implementation is used
 * for a {@link Policy}. For example, the content id used may be one for a certain
 * content or the security parent.
 */
public interface ContentIdFetcher
{
    /**
     * May return null. The unversioned wrapper passes a null on unchanged.
     */
    ContentId getContentId(Content content);
}
