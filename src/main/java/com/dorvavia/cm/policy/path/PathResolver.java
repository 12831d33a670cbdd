/*
 * Maps a ContentId to the list making up its content path.
 */
package com.dorvavia.cm.policy.path;

import com.dorvavia.cm.ContentId;

import java.util.List;

public interface PathResolver
{
    public List getContentPath(ContentId id);
}
