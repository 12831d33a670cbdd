package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.PathSegment;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;

/**
 * Segment "name-1.234": the policy's own path segment (when it is a PathSegment giving one) joined
 * to the content id; plain "1.234" otherwise. Reading a segment takes the id after the last '-'.
 */
public class PathSegmentTranslatorFromPathSegmentProviderAndId implements PathSegmentTranslator
{
    public static final char SEPARATOR = '-';

    private final PolicyCMServer cmServer;
    private final PathSegmentTranslatorId idTranslator;

    public PathSegmentTranslatorFromPathSegmentProviderAndId(PolicyCMServer cmServer)
    {
        this.cmServer = cmServer;
        this.idTranslator = new PathSegmentTranslatorId(cmServer);
    }

    public String translate(ContentId contentId, ContentId parentId) throws CMException
    {
        String id = idTranslator.translate(contentId.getContentId(), parentId);
        Policy policy = cmServer.getPolicy(contentId);
        String segment = policy instanceof PathSegment ? ((PathSegment) policy).getPathSegmentString() : null;

        return segment == null || segment.length() == 0 ? id : segment + SEPARATOR + id;
    }

    /**
     * Null when the segment carries no content id.
     */
    public ContentId translate(String pathSegment, ContentId parentId) throws CMException
    {
        String id = pathSegment.substring(pathSegment.lastIndexOf(SEPARATOR) + 1);
        try {
            return idTranslator.translate(id, parentId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
