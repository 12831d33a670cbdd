package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;

/**
 * A ContentIdProvider returns the ContentId of the Content this object
 * represents.
 */
public interface ContentIdProvider
{
    /**
     * Implementations shown here may return null when no id is found.
     */
    public ContentId getContentId();
}
