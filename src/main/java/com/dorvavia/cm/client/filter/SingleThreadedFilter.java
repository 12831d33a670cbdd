package com.dorvavia.cm.client.filter;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Marker interface for filters that are not thread safe.<p>
 * These filters should return a thread safe 'deep copy' instance when
 * {@link #clone()} is invoked.
 */
@PublicApi
public interface SingleThreadedFilter extends Cloneable
{
    /**
     * Clone this instance.<p>
     * The resulting object <em>must</em> be thread safe.
     */
    public Object clone ();
}
