/*
 * Pairs a URL path segment with its parent's content id; toString joins the segment, a question
 * mark and the parent's id string, and that string is the alias key.
 */
package com.dorvavia.cm.alias;

import com.dorvavia.cm.ContentId;

public class ContentPathSegment {
    private final String pathSegment;
    private final ContentId parentId;

    public ContentPathSegment(String pathSegment, ContentId parentId) {
        this.pathSegment = pathSegment;
        this.parentId = parentId;
    }

    public String getPathSegment() {
        return pathSegment;
    }

    public ContentId getParentId() {
        return parentId;
    }

    @Override
    public String toString() {
        return pathSegment + "?" + parentId.getContentId().getContentIdString();
    }
}
