/*
 * Decorates another PathResolver by appending the requested id after the path it returns, giving a
 * read-only list.
 */
package com.dorvavia.cm.policy.path;

import com.dorvavia.cm.ContentId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathResolverAddSelfLast implements PathResolver
{
    private final PathResolver pathResolver;
    
    public PathResolverAddSelfLast(PathResolver pathResolver)
    {
        this.pathResolver = pathResolver;
    }

    public List getContentPath(ContentId contentId)
    {
        List contentPath = pathResolver.getContentPath(contentId);
        
        // Copied so the wrapped resolver's list, which may be unmodifiable, is never changed;
        // parents [A, B] for C become [A, B, C].
        List newPath = new ArrayList(contentPath);
        
        newPath.add(contentId);
        
        return Collections.unmodifiableList(newPath);
    }
}
