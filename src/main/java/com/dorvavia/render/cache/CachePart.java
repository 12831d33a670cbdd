package com.dorvavia.render.cache;

/**
 * A CachePart is a cacheable part of a render template, the part is dependent upon a parameter.
 */

public interface CachePart
{

    /**
     * Identifies this part in a cache, separately from the parameter given by getParam.
     */
    public Object getCacheKey();

    /** get the parameter this part depends upon
      */
    public Object getParam();
}
