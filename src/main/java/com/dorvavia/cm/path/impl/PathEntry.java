package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;

/**
 * One step of a translated path: the content and the path segment it was found by or written as
 * (null when not known).
 */
public class PathEntry
{
    private final ContentId contentId;
    private final String pathSegment;

    public PathEntry(ContentId contentId, String pathSegment)
    {
        this.contentId = contentId;
        this.pathSegment = pathSegment;
    }

    public ContentId getContentId()
    {
        return contentId;
    }

    public String getPathSegment()
    {
        return pathSegment;
    }

    public String toString()
    {
        return pathSegment + "=" + contentId;
    }
}
