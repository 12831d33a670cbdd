package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Read access to named attributes and children, described by an optional ModelType.
 */
@PublicApi
public interface Model
{
    public Object getId();

    public String getPath();

    public ModelType getModelType();

    public ModelDomain getModelDomain();

    public ModelStore getModelStore();

    public String[] getAttributeNames();

    public Object getAttribute(String name);

    public Object getChild(String name);

    public Model getModel(String name) throws ClassCastException;
}
