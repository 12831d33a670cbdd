package com.dorvavia.service.cm.api;

import java.io.Serializable;

/**
 * Identifies a content by a major (the content type group) and a minor.
 */
public interface ContentId extends Comparable<ContentId>, Serializable
{
    /** Returns the id as "major.minor". */
    String getContentIdString();

    int getMajor();

    int getMinor();
}
