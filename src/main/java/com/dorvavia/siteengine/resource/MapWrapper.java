package com.dorvavia.siteengine.resource;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Recursive wrapper for a string map, which is meant to be used in velocity templates like this:
 *
 * <pre>
 *  $str.foo.bar.baz
 * </pre>
 *
 * ..to traverse a string map as if it were an actual tree of nested maps.
 */
@PublicApi
public interface MapWrapper
{
    /**
     * Get the value for the given key.
     */
    public Object get(String key);
}
