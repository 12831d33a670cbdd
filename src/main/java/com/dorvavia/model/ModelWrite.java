package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * A Model whose attributes, children, id, path and type can be changed.
 */
@PublicApi
public interface ModelWrite extends Model
{
    public void setId(Object id);

    public void setPath(String path);

    public void setAttribute(String name, Object value);

    public void setModelType(ModelType modelType);

    public void setChild(String name, Object child);
}
