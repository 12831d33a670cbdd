package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;

/**
 * Uses the content id string itself ("1.234", or "1.234.5" for a version) as path segment.
 */
public class PathSegmentTranslatorId implements PathSegmentTranslator
{
    protected final PolicyCMServer cmServer;

    public PathSegmentTranslatorId(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
    }

    public String translate(ContentId contentId, ContentId parentId) throws CMException
    {
        return contentId.getContentIdString();
    }

    /**
     * Throws IllegalArgumentException when the segment is not a content id.
     */
    public ContentId translate(String pathSegment, ContentId parentId) throws CMException
    {
        return ContentIdFactory.createContentId(pathSegment);
    }
}
