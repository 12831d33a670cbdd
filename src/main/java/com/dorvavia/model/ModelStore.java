package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Where the attribute values of a Model are kept.
 */
@PublicApi
public interface ModelStore
{
    public Object getAttribute(ModelType mt, String name, ModelType valueMt);

    public void setAttribute(ModelType mt, String name, Object value, ModelType valueMt);

    public void clear();

    public boolean isChildStore();
}
