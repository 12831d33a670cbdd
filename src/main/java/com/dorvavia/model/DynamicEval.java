package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A value that is read and written through on every access.
 */
@PublicApi
public interface DynamicEval
{
    public Object get();

    public void set(Object value);
}
