package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Creates a Model on an object, or null if it can't.
 */
@PublicApi
public interface ModelFactory
{
    public Model createModel(ModelDomain domain, Object object);
}
