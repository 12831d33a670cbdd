/*
 * Binds one ContentId to a PathResolver, so callers get that content's path through the
 * PathProvider interface.
 */
package com.dorvavia.cm.policy.path;

import com.dorvavia.cm.ContentId;

import java.util.List;

public class PathProviderUsingPathResolver implements PathProvider
{
    private final PathResolver pathResolver;
    private final ContentId contentId;
    
    public PathProviderUsingPathResolver(ContentId contentId, PathResolver pathResolver)
    {
        this.contentId = contentId;
        this.pathResolver = pathResolver;
    }

    public List getPath()
    {
        // Resolved anew on every call; no result is kept.
        return pathResolver.getContentPath(contentId);
    }

}
