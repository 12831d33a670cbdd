package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class ModelCopyAllFilter
    implements ModelCopyFilter
{
    /**
     * By default all attributes are copied without exception
     */
    public boolean applyCopy (Object sourceValue, Object targetValue)
    {
        // Ignores both values and always copies, even onto an equal target value.
        return true;
    }
}
