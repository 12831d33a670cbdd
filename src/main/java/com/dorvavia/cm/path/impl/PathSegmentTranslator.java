package com.dorvavia.cm.path.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

/**
 * Translates between one content id and its path segment, relative to a parent (may be null).
 */
public interface PathSegmentTranslator
{
    String translate(ContentId contentId, ContentId parentId) throws CMException;

    ContentId translate(String pathSegment, ContentId parentId) throws CMException;
}
