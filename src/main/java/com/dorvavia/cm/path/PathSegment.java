package com.dorvavia.cm.path;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Interface for policy classes that can return their own path segment.
 * <p>
 * 
 * If a policy does not implement this interface, the path segment is extracted
 * from the configured path segment component (by default
 * "p.PathTranslation / pathSegment").
 * <p>
 * 
 */
@PublicApi
public interface PathSegment {
    /**
     * Returns the path segment as a string. Generally it is this string that
     * should be used for comparison in cases when the path segment is used to
     * match and select objects.
     * <p>
     * 
     * Note that this method may return <code>null</code>. In such a case, the
     * framework will fall back to the path segment component to retrieve
     * the path segment.
     * <p>
     * 
     * 
     */
    public String getPathSegmentString() throws CMException;
}
