package com.dorvavia.siteengine.model.request;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.collections.ListChainer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Arrays;
import java.util.List;

/**
 * Create instances of {@link ContentPath}s.
 */
@PublicApi
public class ContentPathFactory
{
    /**
     * Shared instance returned by getInstance. The factory holds no fields, so one instance serves
     * all callers.
     */
    private final static ContentPathFactory SINGLETON = new ContentPathFactory();
    
    /**
     * Create a {@link ContentPath} object. 
     */
    public ContentPath createPath(List<ContentId> path)
    {
        return new ContentPathImpl(path);
    }

    public ContentPath createPath(ContentId...path)
    {
        // A null varargs array gives an empty path, because ContentPathImpl maps a null list to an
        // empty one.
        return new ContentPathImpl(path != null ? Arrays.asList(path) : null);
    }
    
    /**
     * Append a single element to a path. This path is immutable so a new path
     * is generated to contain the element that is added. 
     */
    public ContentPath appendToPath(ContentPath path, ContentId element) {
        // The new path copies the chained list, so the path passed in is left unchanged.
        return createPath(new ListChainer<ContentId>(path, element));
    }
    
    public static ContentPathFactory getInstance()
    {
        return SINGLETON;
    }
}
